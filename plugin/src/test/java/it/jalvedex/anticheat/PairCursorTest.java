package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The menu grid's cursor walks the cells row by row, skips the cells it was told to skip, and stops at the last cell. */
class PairCursorTest {

    @Test
    void walksRowByRowSkippingMarkedCellsAndStopsAtTheLastCell() {
        InventoryMenu layout = new InventoryMenu(null);
        layout.rows = 2;
        layout.slots = 3;
        PairCursor cursor = new PairCursor(null, 1L, layout, SectionSettings.HORIZONTAL, 0, 0);
        cursor.withFilter(new Object[]{0, 2});

        List<String> cells = new ArrayList<>();
        for (int step = 0; step < 6; step++) {
            cursor.withValue(new Object[]{1L});
            cells.add(cursor.getCount(new Object[0]) + "," + cursor.getRank(new Object[0]));
            if (step < 4) {
                assertFalse(cursor.isVisible(new Object[]{1L}));
            }
        }

        assertEquals(List.of("0,0", "0,1", "1,0", "1,1", "1,2", "1,2"), cells);
        assertTrue(cursor.isVisible(new Object[]{1L}));
        assertTrue(cursor.isEnabled(new Object[0]));
    }
}
