package it.jalvedex.lpx.api.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rate and flood checks flag when their IntervalCounter reports. */
class IntervalCounterTest {

    @Test
    void reportsOnlyAboveTheMaximumAndThenStartsAFreshWindow() {
        IntervalCounter counter = new IntervalCounter(2, 60_000L);
        assertFalse(counter.increment());
        assertFalse(counter.increment());
        assertTrue(counter.increment());
        assertEquals(0.0, counter.getValue());
        assertFalse(counter.increment());
    }

    @Test
    void anExpiredWindowIsClearedBeforeCounting() throws InterruptedException {
        IntervalCounter counter = new IntervalCounter(1, 1L);
        assertFalse(counter.increment());
        Thread.sleep(5L);
        assertFalse(counter.increment());
        assertEquals(1.0, counter.getValue());
    }

    @Test
    void aNegativeMaximumTurnsTheCounterOff() {
        IntervalCounter counter = new IntervalCounter(-1, 60_000L);
        for (int i = 0; i < 10; i++) {
            assertFalse(counter.increment(5.0));
        }
        assertEquals(0.0, counter.getValue());
    }

    @Test
    void aRingReportsWhenEveryOneOfItsPeriodsWasFlagged() throws InterruptedException {
        RepeatedIntervalCounter counter = new RepeatedIntervalCounter(0, 1, 1, 1);
        counter.increment(1.0);
        Thread.sleep(5L);
        assertTrue(counter.increment(1.0));
    }
}
