/*
 * Keeps a fixed rows-by-columns grid of ChainResult cells for one player's menu and copies each
 * cell write into the top inventory that player has open. Reads go through getCellAt, and writes
 * go through setCellAt, which the add and fill methods all call, so bounds checks and the slot
 * update happen in one place. Named cursor views and a string-keyed property map are kept beside
 * the grid. Each method takes its arguments as an Object array in a fixed order, and many carry a
 * long key that is XORed with a constant before being passed on; the key's sign and
 * Config.alternateFlow choose which branch runs.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class GridInventory
implements GridEditor {
    private final GridLayout layout;
    private final Player viewer;
    /**
     * Indexed as cells[row][column]; a null entry is an empty slot, and the array is sized once in
     * the constructor and never resized.
     */
    private final ChainResult[][] cells;
    /**
     * Returned by getStore and not otherwise used here.
     */
    private final PacketChain store = new PageCursor();
    /**
     * Maps a view name to its Cursor; adding under an existing name replaces the earlier cursor.
     */
    private final Map namedViews = new HashMap();
    private final Map properties = new HashMap();

    /**
     * The grid size is taken from the layout at construction, so later changes to the layout's row
     * or column count do not resize it.
     */
    public GridInventory(long l, GridLayout gridLayout, Player player) {
        boolean bl = Config.alternateFlow;
        this.layout = gridLayout;
        this.viewer = player;
        this.cells = new ChainResult[gridLayout.getRows(new Object[0])][gridLayout.getColumns(new Object[0])];
        int n = bl ? 1 : 0;
        // With a non-negative key and alternateFlow false, the constructor returns without
        // touching packetSerial; otherwise packetSerial becomes one more than n, e.g. 1 for a
        // negative key without alternateFlow, or its previous value plus one with alternateFlow
        // and a non-negative key.
        if (l >= 0L) {
            if (!bl) {
                return;
            }
            n = WrappedPacket.packetSerial;
        }
        WrappedPacket.packetSerial = ++n;
    }

    @Override
    public GridLayout getLayout(Object[] objectArray) {
        return this.layout;
    }

    @Override
    public PacketChain getStore(Object[] objectArray) {
        return this.store;
    }

    @Override
    public Optional findNamedView(Object[] objectArray) {
        // An unknown name gives an empty Optional instead of null.
        String string = (String)objectArray[0];
        Cursor cursor = (Cursor)this.namedViews.get(string);
        return Optional.ofNullable(cursor);
    }

    @Override
    public Cursor addNamedView(Object[] objectArray) {
        String string = (String)objectArray[0];
        Config config = (Config)objectArray[1];
        int n = (Integer)objectArray[2];
        int n2 = (Integer)objectArray[3];
        long l = ((Long)objectArray[4]).longValue();
        // The cursor is built with this editor, the layout, the adjusted key, the config and the
        // two ints in argument order, then registered by name.
        PairCursor pairCursor = new PairCursor(this, this.layout, l ^ 0x36249FEC76CL, config, n, n2);
        this.namedViews.put(string, pairCursor);
        return pairCursor;
    }

    @Override
    public Cursor addNamedViewAt(Object[] objectArray) {
        String string = (String)objectArray[0];
        long l = ((Long)objectArray[1]).longValue();
        Config config = (Config)objectArray[2];
        IntPair intPair = (IntPair)objectArray[3];
        int n = intPair.getFirst(new Object[0]);
        int n2 = intPair.getSecond(new Object[0]);
        // Unpacks the pair into the two int arguments and reorders everything into addNamedView's
        // order, passing the key adjusted by a second constant.
        return this.addNamedView(new Object[]{string, config, n, n2, l ^ 0x766073BBCA2BL});
    }

    @Override
    public Cursor createView(Object[] objectArray) {
        Config config = (Config)objectArray[0];
        int n = (Integer)objectArray[1];
        long l = ((Long)objectArray[2]).longValue();
        int n2 = (Integer)objectArray[3];
        // Unlike addNamedView, the cursor is not stored in namedViews, so findNamedView cannot
        // find it later.
        PairCursor pairCursor = new PairCursor(this, this.layout, l ^ 0x7F34E4E9A355L, config, n, n2);
        return pairCursor;
    }

    @Override
    public Cursor createViewAt(Object[] objectArray) {
        Config config = (Config)objectArray[0];
        long l = ((Long)objectArray[1]).longValue();
        IntPair intPair = (IntPair)objectArray[2];
        int n = intPair.getFirst(new Object[0]);
        int n2 = intPair.getSecond(new Object[0]);
        // The argument order for createView is config, first int, key, second int, which differs
        // from addNamedView's order.
        return this.createView(new Object[]{config, n, l ^ 0x3C9F681B0AC2L, n2});
    }

    @Override
    public ChainResult[][] getCells(Object[] objectArray) {
        // Returns the live array, so writes made through it bypass setCellAt and do not update the
        // viewer's inventory.
        return this.cells;
    }

    @Override
    public Optional findFreePosition(Object[] objectArray) {
        long l = ((Long)objectArray[0]).longValue();
        long l2 = l ^ 0xDB87E85292EL;
        boolean bl = Config.alternateFlow;
        if (bl) {
            if (this.cells.length == 0 && l >= 0L) {
                return Optional.empty();
            }
            if (this.cells[0].length > 0) {
                // With alternateFlow this returns the content of cell (0,0) rather than a free
                // position.
                return this.getCellAt(new Object[]{0, l2, 0});
            }
            if (l > 0L || l == 0L && this.cells.length == 1) {
                return Optional.empty();
            }
            // never returns for this key
            while (true) {
            }
        }
        if (l > 0L) {
            // Row-major scan returning the first null cell as IntPair(row, column); e.g. in a 2x3
            // grid with row 0 full and (1,0) empty, it returns (1,0), and a full grid gives empty.
            // All rows share cells[0].length because the array is rectangular.
            for (int n = 0; n < this.cells.length; ++n) {
                for (int i = 0; i < this.cells[0].length; ++i) {
                    Optional optional = this.getCellAt(new Object[]{n, l2, i});
                    if (!optional.isPresent()) {
                        return Optional.of(new IntPair(n, i));
                    }
                }
            }
            return Optional.empty();
        }
        if (l == 0L) {
            if (this.cells.length == 0) {
                return Optional.empty();
            }
            // only walks down the first column and never returns
            int n = 0;
            while (true) {
                if (this.cells[0].length > 0 && !this.getCellAt(new Object[]{n, l2, 0}).isPresent()) {
                    continue;
                }
                ++n;
            }
        }
        // a negative key never returns
        int n = 0;
        int i = 0;
        while (true) {
            if (i < this.cells[0].length) {
                i = this.getCellAt(new Object[]{n, l2, i}).isPresent() ? 1 : 0;
            } else {
                ++n;
                i = 0;
            }
        }
    }

    @Override
    public Optional getCellAt(Object[] objectArray) {
        int n = (Integer)objectArray[0];
        long l = ((Long)objectArray[1]).longValue();
        int n2 = (Integer)objectArray[2];
        boolean bl = Config.alternateFlow;
        try {
            int n3;
            int n4;
            // On this branch only the row is compared with the row count; the column is left to
            // the array access, which throws for an index outside the row, and negative indices
            // are not checked on either branch.
            if (l < 0L || bl) {
                n4 = n;
                n3 = this.cells.length;
            } else {
                // Normal path: a row past the grid returns empty, and the column is then compared
                // with that row's length.
                if (n >= this.cells.length) {
                    return Optional.empty();
                }
                n4 = n2;
                n3 = this.cells[n].length;
            }
            if (n4 >= n3) {
                return Optional.empty();
            }
            // Empty is returned both for an out-of-range position and for an empty cell, so
            // callers cannot tell the two apart.
            return Optional.ofNullable(this.cells[n][n2]);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
    }

    @Override
    public Optional getCellAtPosition(Object[] objectArray) {
        IntPair intPair = (IntPair)objectArray[0];
        long l = ((Long)objectArray[1]).longValue();
        // The pair's first value is the row and the second the column.
        long l2 = l ^ 0x115A15B61159L;
        int n = intPair.getFirst(new Object[0]);
        int n2 = intPair.getSecond(new Object[0]);
        return this.getCellAt(new Object[]{n, l2, n2});
    }

    @Override
    public GridEditor setCellAt(Object[] objectArray) {
        int n = (Integer)objectArray[0];
        long l = ((Long)objectArray[1]).longValue();
        int n2 = (Integer)objectArray[2];
        ChainResult chainResult = (ChainResult)objectArray[3];
        long l2 = l ^ 0x976F80C1230L;
        boolean bl = Config.alternateFlow;
        try {
            int n3;
            int n4;
            if (bl) {
                n4 = n;
                n3 = this.cells.length;
            } else {
                // Writes outside the grid are ignored, and the editor is still returned so calls
                // can be chained.
                if (n >= this.cells.length) {
                    return this;
                }
                n4 = n2;
                n3 = this.cells[n].length;
            }
            if (n4 >= n3) {
                return this;
            }
            this.cells[n][n2] = chainResult;
            // A null cell clears the slot only when the key is non-negative and alternateFlow is
            // false; every other case calls getItem on the cell, so a null cell there fails.
            // getItem receives an empty array unless the key is negative and alternateFlow is set.
            ItemStack itemStack = l >= 0L && !bl && chainResult == null
                    ? null
                    : chainResult.getItem(new Object[l >= 0L || !bl ? 0 : 1]);
            // The slot update happens after the array write, so the grid is already changed even
            // if the inventory update throws.
            this.updateViewerSlot(new Object[]{n, l2, n2, itemStack});
            return this;
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
    }

    @Override
    public GridEditor setCellAtPosition(Object[] objectArray) {
        IntPair intPair = (IntPair)objectArray[0];
        ChainResult chainResult = (ChainResult)objectArray[1];
        long l = ((Long)objectArray[2]).longValue();
        long l2 = l ^ 0x280D17E8BEFEL;
        int n = intPair.getFirst(new Object[0]);
        int n2 = intPair.getSecond(new Object[0]);
        return this.setCellAt(new Object[]{n, l2, n2, chainResult});
    }

    @Override
    public GridEditor addCell(Object[] objectArray) {
        ChainResult chainResult = (ChainResult)objectArray[0];
        long l = ((Long)objectArray[1]).longValue();
        long l2 = l ^ 0x40AB93283F5EL;
        boolean bl = Config.alternateFlow;
        // With a positive key, writes chainResult into the first null cell in row-major order and
        // stops; a full grid is returned unchanged. With alternateFlow it returns before writing
        // anything.
        int n = 0;
        while (n < this.cells.length) {
            for (int i = 0; i < this.cells[0].length; ++i) {
                if (bl) {
                    return this;
                }
                if (this.cells[n][i] != null) continue;
                this.setCellAt(new Object[]{n, l2, i, chainResult});
                return this;
            }
            ++n;
            if (l <= 0L) {
                // a non-positive key never leaves a full row
                while (true) {
                }
            }
            if (bl) break;
        }
        return this;
    }

    @Override
    public GridEditor fillColumns(Object[] objectArray) {
        long l = ((Long)objectArray[0]).longValue();
        ChainResult chainResult = (ChainResult)objectArray[1];
        long l2 = l ^ 0x16D358FBD705L;
        boolean bl = Config.alternateFlow;
        int n = 0;
        rows:
        while (n < this.cells.length) {
            // With a positive key and alternateFlow false, every cell, occupied or not, is
            // overwritten row by row.
            for (int i = 0; i < this.cells[n].length; ++i) {
                this.setCellAt(new Object[]{n, l2, i, chainResult});
                if (bl) {
                    return this;
                }
                // a non-positive key restarts the same row
                if (l <= 0L) continue rows;
            }
            ++n;
            if (bl) {
                return this;
            }
        }
        return this;
    }

    @Override
    public GridEditor fillRow(Object[] objectArray) {
        int n = (Integer)objectArray[0];
        long l = ((Long)objectArray[1]).longValue();
        ChainResult chainResult = (ChainResult)objectArray[2];
        long l2 = l ^ 0x2AFC37EDC7F6L;
        boolean bl = Config.alternateFlow;
        if (bl) {
            // With alternateFlow, n indexes both a row and a column bound here.
            if (n >= this.cells[n].length || l >= 0L) {
                return this;
            }
            // runs without a bound until setCellAt throws
            for (int i = n; ; ++i) {
                this.setCellAt(new Object[]{1, l2, i, chainResult});
            }
        }
        if (n >= this.cells.length) {
            return this;
        }
        // A non-negative key writes row n, while a negative key writes row 0 for as many columns
        // as row n has.
        int n2 = l >= 0L ? n : 0;
        for (int i = 0; i < this.cells[n].length; ++i) {
            this.setCellAt(new Object[]{n2, l2, i, chainResult});
        }
        return this;
    }

    @Override
    public GridEditor fillColumn(Object[] objectArray) {
        long l = ((Long)objectArray[0]).longValue();
        int n = (Integer)objectArray[1];
        ChainResult chainResult = (ChainResult)objectArray[2];
        long l2 = l ^ 0x6F6006FA60A3L;
        boolean bl = Config.alternateFlow;
        if (bl) {
            if (this.cells.length == 0 || l >= 0L) {
                return this;
            }
            while (true) {
                this.setCellAt(new Object[]{1, l2, n, chainResult});
            }
        }
        for (int i = 0; i < this.cells.length; ++i) {
            // A non-negative key writes column n in every row; a negative key writes cell (0, n)
            // once per row instead.
            this.setCellAt(new Object[]{l >= 0L ? i : 0, l2, n, chainResult});
        }
        return this;
    }

    @Override
    public GridEditor fillAll(Object[] objectArray) {
        ChainResult chainResult = (ChainResult)objectArray[0];
        long l = ((Long)objectArray[1]).longValue();
        long l2 = l ^ 0x3C5EBC595C30L;
        // Passes the last row and column index, so fillRegion covers the whole grid; because
        // fillRegion writes only the border, the result is the outer frame, e.g. in a 3x9 grid
        // rows 0 and 2 fully and row 1 only at columns 0 and 8.
        int n = this.layout.getRows(new Object[0]) - 1;
        int n2 = this.layout.getColumns(new Object[0]) - 1;
        this.fillRegion(new Object[]{0, 0, n, n2, chainResult, l2});
        return this;
    }

    /**
     * Sets the cells on the border of the rectangle between the two corners.
     */
    @Override
    public GridEditor fillRegion(Object[] objectArray) {
        int n = (Integer)objectArray[0];
        int n2 = (Integer)objectArray[1];
        int n3 = (Integer)objectArray[2];
        int n4 = (Integer)objectArray[3];
        ChainResult chainResult = (ChainResult)objectArray[4];
        long l = ((Long)objectArray[5]).longValue();
        long l2 = l ^ 0x640136CCA9D7L;
        boolean bl = Config.alternateFlow;
        if (l <= 0L) {
            // a non-positive key never returns
            while (true) {
            }
        }
        if (bl) {
            if (n > n3 || n2 > n4) {
                return this;
            }
            while (true) {
            }
        }
        // Both corners are inclusive and the first must not exceed the second, or the loops run
        // zero times; e.g. (1,2) to (3,5) writes rows 1 and 3 at columns 2 to 5, and row 2 only at
        // columns 2 and 5, leaving the inside untouched.
        for (int n5 = n; n5 <= n3; ++n5) {
            for (int i = n2; i <= n4; ++i) {
                if (n5 == n || n5 == n3 || i == n2 || i == n4) {
                    this.setCellAt(new Object[]{n5, l2, i, chainResult});
                }
            }
        }
        return this;
    }

    @Override
    public GridEditor fillRegionBetween(Object[] objectArray) {
        IntPair intPair = (IntPair)objectArray[0];
        IntPair intPair2 = (IntPair)objectArray[1];
        long l = ((Long)objectArray[2]).longValue();
        ChainResult chainResult = (ChainResult)objectArray[3];
        long l2 = l ^ 0x1C0B21A19B0FL;
        int n = intPair.getFirst(new Object[0]);
        int n2 = intPair.getSecond(new Object[0]);
        int n3 = intPair2.getFirst(new Object[0]);
        int n4 = intPair2.getSecond(new Object[0]);
        // Each pair is read as (row, column), the first pair being the start corner.
        return this.fillRegion(new Object[]{n, n2, n3, n4, chainResult, l2});
    }

    @Override
    public Object getProperty(Object[] objectArray) {
        String string = (String)objectArray[0];
        // A missing name gives null, the same as a name stored with a null value.
        return this.properties.get(string);
    }

    @Override
    public Object getPropertyOrDefault(Object[] objectArray) {
        long l = ((Long)objectArray[0]).longValue();
        String string = (String)objectArray[1];
        Object object = objectArray[2];
        boolean bl = Config.alternateFlow;
        try {
            Object object2 = this.properties;
            // A non-positive key returns the whole property map, not a single value.
            if (l <= 0L) return object2;
            String string2 = string;
            // The default is used only when the name is absent, so a name stored with null returns
            // null rather than the default.
            if (!bl && !((Map)object2).containsKey(string2)) {
                return object;
            }
            object2 = this.properties;
            string2 = string;
            return ((Map)object2).get(string2);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
    }

    @Override
    public GridEditor setProperty(Object[] objectArray) {
        String string = (String)objectArray[0];
        Object object = objectArray[1];
        this.properties.put(string, object);
        return this;
    }

    private void updateViewerSlot(Object[] objectArray) {
        int n = (Integer)objectArray[0];
        long l = ((Long)objectArray[1]).longValue();
        int n2 = (Integer)objectArray[2];
        ItemStack itemStack = (ItemStack)objectArray[3];
        boolean bl = Config.alternateFlow;
        try {
            if (!bl) {
                // Without alternateFlow, the slot is updated only while the layout's MenuTracker
                // lists this viewer among players with the menu open; otherwise the grid changes
                // without touching any inventory.
                MenuTracker menuTracker = this.layout.getMenuTracker(new Object[0]);
                GridLayout gridLayout = this.layout;
                if (!menuTracker.getPlayersWithMenu(new Object[]{gridLayout}).contains(this.viewer)) {
                    return;
                }
            }
            // The slot index is row times column count plus column; e.g. with 9 columns, row 2 and
            // column 4 map to slot 22.
            this.viewer.getOpenInventory().getTopInventory().setItem(this.layout.getColumns(new Object[0]) * n + n2, itemStack);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
    }
}
