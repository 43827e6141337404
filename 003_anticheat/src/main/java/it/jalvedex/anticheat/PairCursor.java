/*
 * Moves a cursor over a grid of rows by slots taken from an InventoryMenu, searching forward
 * (withValue) or backward (withHandler) for a cell it accepts. A cell is accepted when it is not
 * in the visited set and either wrapped is set or the ConfigProvider finds no value there. The
 * config's ordinal picks the order of the walk: row by row or column by column. The shared static
 * flag in SectionSettings changes every check, and in alt mode searches do not move the cursor.
 */
package it.jalvedex.anticheat;

import com.google.common.collect.Sets;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

import java.util.Optional;
import java.util.Set;

public class PairCursor implements FluentSettings {

    private final ConfigProvider editor;

    private final InventoryMenu layout;

    private final SectionSettings config;

    /**
     * Cells marked through withFilter or withAlias; normal-mode searches skip past them.
     */
    private final Set<IntPair> visited;

    /**
     * Set once a search has taken its first non-moving pass or cannot move; isEnabled reports it.
     */
    private boolean done;

    private boolean wrapped;


    private int row;

    private int column;

    public PairCursor(ConfigProvider editor, long color, InventoryMenu layout, SectionSettings config, int rows, int columns) {
        // Read before the flag can change, so a later toggle is based on the flag's state at
        // entry.
        int previousFlag = SectionSettings.isAltMode() ? 1 : 0;
        this.visited = Sets.newHashSet();
        this.done = false;
        // Starting wrapped means isVisited accepts any unmarked cell without asking the editor
        // through findOptional.
        this.wrapped = true;
        this.editor = editor;
        this.layout = layout;
        this.config = config;
        this.row = rows;
        this.column = columns;
        // the shared flag is only updated when the key is not positive or the marker is set
        int marker = WrappedPacket.mode;
        if (color > 0L) {
            if (marker == 0) {
                return;
            }
            // With a positive color and a nonzero marker the flag is inverted: if alt mode was on,
            // previousFlag is 1, so setAltMode(false) follows.
            marker = previousFlag;
        }
        SectionSettings.setAltMode(marker == 0);
    }

    public PairCursor(ConfigProvider editor, InventoryMenu layout, long color, SectionSettings config) {
        // Starts the cursor at cell (0,0).
        this(editor, color ^ 0x18699570e7caL, layout, config, 0, 0);
    }

    @Override
    public Optional findOptional(Object[] objects) {
        long what = (long) objects[0] ^ 0x72f4e5522385L;
        // The result's emptiness is what isVisited tests when wrapped is false.
        return this.editor.findValue(new Object[]{this.row, what, this.column});
    }

    @Override
    public FluentSettings withSource(Object[] objects) {
        long color = (long) objects[0];
        ClickableItem result = (ClickableItem) objects[1];
        long what = 0x61b627997214L ^ color;
        long target = 0x783a9f751559L ^ color;
        // In alt mode the editor is never updated; otherwise withName gets the current cell only
        // when isVisited accepts it.
        if ((!SectionSettings.isAltMode()) && (isVisited(new Object[]{what})))
            this.editor.withName(new Object[]{this.row, this.column, result, target});
        return this;
    }

    @Override
    public FluentSettings withHandler(Object[] objects) {
        long color = (long) objects[0];
        long who = 0x3cf13f344c0fL ^ color;
        // Alt mode never moves the cursor; done is set only at row 0.
        if (SectionSettings.isAltMode()) {
            if (this.row == 0) {
                this.done = true;
            }
            return this;
        }
        // At the origin there is nothing to step back to.
        if ((this.row == 0) && (this.column == 0)) {
            this.done = true;
            return this;
        }
        while (true) {
            if (!this.done) {
                // the first step only marks the cursor, it does not move it
                this.done = true;
            } else {
                // Ordinal 0 walks left and wraps to the last slot of the previous row, so with 9
                // slots (2,0) becomes (1,8). Ordinal 1 walks up and wraps to the last row of the
                // previous column.
                switch (this.config.ordinal() + 1) {
                    case 1:
                        if (this.column == 0) {
                            this.column = this.layout.getSlots(new Object[0]) - 1;
                            this.row--;
                        } else {
                            this.column--;
                        }
                        break;
                    case 2:
                        if (this.row == 0) {
                            this.row = this.layout.getRows(new Object[0]) - 1;
                            this.column--;
                        } else {
                            this.row--;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (isVisited(new Object[]{who})) {
                return this;
            }
            // The loop also ends at the origin, even when that cell is not accepted.
            if ((this.row == 0) && (this.column == 0)) {
                return this;
            }
        }
    }

    @Override
    public FluentSettings withValue(Object[] objects) {
        long color = (long) objects[0];
        long who = 0xcd8004538b2L ^ color;
        long that = 0x780775540b22L ^ color;
        // Checked before any step, so it reports whether the cursor already sits on the last cell.
        boolean advanced = isVisible(new Object[]{that});
        if (SectionSettings.isAltMode()) {
            if (!advanced) {
                this.done = true;
            }
            return this;
        }
        if (advanced) {
            this.done = true;
            return this;
        }
        while (true) {
            if (!this.done) {
                // the first step only marks the cursor, it does not move it
                this.done = true;
            } else {
                switch (this.config.ordinal() + 1) {
                    case 1:
                        // The increment happens before the modulo, so with 9 slots (1,8) gives
                        // column 0 and then row 2, which is cell (2,0).
                        this.column = ++this.column % this.layout.getSlots(new Object[0]);
                        if (this.column == 0) {
                            this.row++;
                        }
                        break;
                    case 2:
                        // The same wrap, but by rows: going past the last row resets the row to 0
                        // and moves to the next column.
                        this.row = ++this.row % this.layout.getRows(new Object[0]);
                        if (this.row == 0) {
                            this.column++;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (isVisited(new Object[]{who})) {
                return this;
            }
            // The forward search stops at the last cell, whether or not it is accepted.
            if (isVisible(new Object[]{that})) {
                return this;
            }
        }
    }

    @Override
    public FluentSettings withFilter(Object[] objects) {
        int rows = (int) objects[0];
        int columns = (int) objects[1];
        // Adding an already marked cell has no effect because visited is a set.
        this.visited.add(IntPair.fromArray(new Object[]{rows, columns}));
        return this;
    }

    @Override
    public FluentSettings withAlias(Object[] objects) {
        IntPair pair = (IntPair) objects[0];
        return withFilter(new Object[]{pair.getFirst(new Object[0]), pair.getSecond(new Object[0])});
    }

    @Override
    public int getCount(Object[] objects) {
        return this.row;
    }

    @Override
    public FluentSettings withPriority(Object[] objects) {
        // No bounds check is applied; later searches start from whatever row is set here.
        int row = (int) objects[0];
        this.row = row;
        return this;
    }

    @Override
    public int getRank(Object[] objects) {
        return this.column;
    }

    @Override
    public FluentSettings withTimeout(Object[] objects) {
        int column = (int) objects[0];
        this.column = column;
        return this;
    }

    @Override
    public boolean isEnabled(Object[] objects) {
        return this.done;
    }

    @Override
    public boolean isVisible(Object[] objects) {
        long color = (long) objects[0];
        // Only the last row can be visible. In alt mode any column on it counts, otherwise only
        // the last slot does.
        if (this.row != this.layout.getRows(new Object[0]) - 1) {
            return false;
        }
        if (SectionSettings.isAltMode()) {
            return true;
        }
        return this.column == this.layout.getSlots(new Object[0]) - 1;
    }

    @Override
    public boolean isEditable(Object[] objects) {
        return this.wrapped;
    }

    @Override
    public FluentSettings withQuery(Object[] objects) {
        boolean wrapped = (boolean) objects[0];
        this.wrapped = wrapped;
        return this;
    }

    // true when the current cell is not marked and either wrapped is set or nothing is found there
    private boolean isVisited(Object[] objects) {
        long color = (long) objects[0];
        long what = 0x2a312659a34eL ^ color;
        boolean contains = visited.contains(IntPair.fromArray(new Object[]{this.row, this.column}));
        // In alt mode the test is inverted: a marked cell counts, and the editor is not consulted.
        if (SectionSettings.isAltMode()) {
            return contains;
        }
        if (contains) {
            return false;
        }
        if (this.wrapped) {
            return true;
        }
        return !findOptional(new Object[]{what}).isPresent();
    }

}
