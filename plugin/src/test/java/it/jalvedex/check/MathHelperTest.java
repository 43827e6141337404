package it.jalvedex.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The packet library copy's floor: the greatest integer not above the value. */
class MathHelperTest {

    @Test
    void floorsToTheIntegerBelow() {
        assertEquals(2, MathHelper.floor(2.5));
        assertEquals(-2, MathHelper.floor(-1.5f));
    }
}
