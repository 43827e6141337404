/*
 * Holds one player's menu as a grid of clickable items in rows and columns, and copies each placed
 * item into that player's open top inventory. Every single-cell write goes through withName, which
 * checks the row and column against the grid, stores the item and then calls refreshViewer. The
 * fill helpers (first empty slot, whole grid, one row, one column, rectangle outline, menu border)
 * are loops over that same call. Reads of a slot, including findList and findSection, go through
 * findValue. Alongside the grid the class keeps cursors registered by name through getSection and
 * a map of free-form properties, and each method receives its arguments packed in an Object array
 * that it casts position by position.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryGrid implements ConfigProvider {
   private final InventoryMenu dimensions;
   private final Player viewer;
   /**
    * Indexed as [row][column] and sized once from the menu's getRows and getSlots, so every row
    * has the same length.
    */
   private final ClickableItem[][] slots;
   private final CheckContext random;
   /**
    * Cursors registered by getSection under a name; findEntry reads them back.
    */
   private final Map<String, FluentSettings> namedCells;
   /**
    * Free-form named values, written by withTable and read by getProperty and getOwner.
    */
   private final Map<String, Object> properties;
   private static final long key = 51858457076296L;

   public InventoryGrid(InventoryMenu menu, Player player, long seed) {
      long sessionId = key ^ seed;
      boolean altMode = SectionSettings.isAltMode();
      // Built once from the seed XORed with the fixed key and a second constant, and returned
      // unchanged by getStatus.
      CheckContext random1 = new PagedItems(sessionId ^ 0x6b53e174ee5L);
      this.random = random1;
      this.namedCells = new HashMap<>();
      this.properties = new HashMap<>();
      this.dimensions = menu;
      this.viewer = player;
      // getSlots serves as the column count, the same width that refreshViewer multiplies by when
      // it flattens a position.
      this.slots = new ClickableItem[this.dimensions.getRows(new Object[0])][this.dimensions.getSlots(new Object[0])];
      if (altMode) {
         PacketWrapper.JJ(new String[2]);
      }
   }

   @Override
   public InventoryMenu getMenu(Object[] args) {
      return this.dimensions;
   }

   @Override
   public CheckContext getStatus(Object[] args) {
      return this.random;
   }

   @Override
   public Optional findEntry(Object[] args) {
      String name = (String) args[0];
      // Gives the cursor most recently registered under this name, or empty if no cursor has that
      // name.
      return Optional.ofNullable(this.namedCells.get(name));
   }

   @Override
   public FluentSettings getSection(Object[] args) {
      long sessionKey = (Long) args[0];
      String name = (String) args[1];
      SectionSettings settings = (SectionSettings) args[2];
      int startRow = (Integer) args[3];
      int startCol = (Integer) args[4];
      // Derives a new key by XORing the caller's key with a fixed constant and hands it on, as
      // each delegating method in this class does.
      long walkerKey = sessionKey ^ 0x102fb2c7e0fcL;
      FluentSettings nav = new PairCursor(this, walkerKey, this.dimensions, settings, startRow, startCol);
      // put replaces any earlier cursor with the same name, so findEntry then returns the new one.
      this.namedCells.put(name, nav);
      return nav;
   }

   @Override
   public FluentSettings getMap(Object[] args) {
      String name = (String) args[0];
      long sessionKey = (Long) args[1];
      SectionSettings settings = (SectionSettings) args[2];
      GridPoint position = (GridPoint) args[3];
      long sectionKey = sessionKey ^ 0x444103ed0e5eL;
      // Throughout this class a GridPoint's x is the row and its y is the column.
      int startRow = position.getX(new Object[0]);
      int startCol = position.getY(new Object[0]);
      return this.getSection(new Object[]{sectionKey, name, settings, startRow, startCol});
   }

   @Override
   public FluentSettings getList(Object[] args) {
      SectionSettings settings = (SectionSettings) args[0];
      int startRow = (Integer) args[1];
      long sessionKey = (Long) args[2];
      int startCol = (Integer) args[3];
      long walkerKey = sessionKey ^ 0x60013a1e73d9L;
      // Unlike getSection, this cursor is not registered, so findEntry cannot find it later.
      return new PairCursor(this, walkerKey, this.dimensions, settings, startRow, startCol);
   }

   @Override
   public FluentSettings getValue(Object[] args) {
      SectionSettings settings = (SectionSettings) args[0];
      long sessionKey = (Long) args[1];
      GridPoint position = (GridPoint) args[2];
      long listKey = sessionKey ^ 0x42ebf0012caL;
      int startRow = position.getX(new Object[0]);
      int startCol = position.getY(new Object[0]);
      return this.getList(new Object[]{settings, startRow, listKey, startCol});
   }

   @Override
   public ClickableItem[][] getTable(Object[] args) {
      return this.slots;
   }

   // Finds the first empty slot, scanning row by row.
   @Override
   public Optional findSection(Object[] args) {
      long sessionKey = (Long) args[0];
      long lookupKey = sessionKey ^ 0x52297afdb258L;
      boolean normalMode = SectionSettings.isNormalMode();
      for (int row = 0; row < this.slots.length; row++) {
         // Column bounds come from the first row's length, which holds for every row because the
         // grid is rectangular.
         for (int col = 0; col < this.slots[0].length; col++) {
            Optional cell = this.findValue(new Object[]{row, lookupKey, col});
            if (!normalMode) {
               return cell;
            }

            // Cells are checked in row-major order. For example, with nine columns, row 0 full and
            // (1,0) empty, the result is GridPoint(1,0); a full grid falls through to empty.
            if (!cell.isPresent()) {
               return Optional.of(new GridPoint(row, col));
            }
         }
      }

      return Optional.empty();
   }

   @Override
   public Optional findValue(Object[] args) {
      // Only positions 0 and 2 are read; position 1 carries the caller's key and is not used.
      int row = (Integer) args[0];
      int col = (Integer) args[2];
      boolean altMode = SectionSettings.isAltMode();
      // Positions past the end give empty rather than throwing; indices must be non-negative,
      // since only the upper bound is checked.
      if (row >= this.slots.length) {
         return Optional.empty();
      }

      if (!altMode && col >= this.slots[row].length) {
         return Optional.empty();
      }

      // ofNullable turns a cleared slot into empty, so a caller sees an unused slot and one beyond
      // the grid the same way.
      return Optional.ofNullable(this.slots[row][col]);
   }

   @Override
   public Optional findList(Object[] args) {
      long sessionKey = (Long) args[0];
      GridPoint position = (GridPoint) args[1];
      long lookupKey = sessionKey ^ 0x67041563de78L;
      int row = position.getX(new Object[0]);
      int col = position.getY(new Object[0]);
      return this.findValue(new Object[]{row, lookupKey, col});
   }

   @Override
   public ConfigProvider withName(Object[] args) {
      int row = (Integer) args[0];
      int col = (Integer) args[1];
      ClickableItem item = (ClickableItem) args[2];
      boolean altMode = SectionSettings.isAltMode();
      // An out-of-range position leaves the grid untouched but still returns this, so chained
      // calls carry on.
      if (row >= this.slots.length) {
         return this;
      }

      if (!altMode && col >= this.slots[row].length) {
         return this;
      }

      // Storing null clears the cell, and refreshViewer then writes a null stack, which empties
      // the visible slot.
      this.slots[row][col] = item;
      ItemStack str = item == null && !altMode ? null : item.getItem(new Object[0]);
      this.refreshViewer(row, col, str);
      return this;
   }

   @Override
   public ConfigProvider withPermission(Object[] args) {
      long sessionKey = (Long) args[0];
      GridPoint position = (GridPoint) args[1];
      ClickableItem item = (ClickableItem) args[2];
      long cellKey = sessionKey ^ 0x42832b2dabeaL;
      int row = position.getX(new Object[0]);
      int col = position.getY(new Object[0]);
      return this.withName(new Object[]{row, col, item, cellKey});
   }

   // Places the item into the first empty slot.
   @Override
   public ConfigProvider withDescription(Object[] args) {
      ClickableItem item = (ClickableItem) args[0];
      long sessionKey = (Long) args[1];
      long cellKey = sessionKey ^ 0x708ba88ba7c8L;
      boolean altMode = SectionSettings.isAltMode();
      for (int y = 0; y < this.slots.length; y++) {
         for (int x = 0; x < this.slots[0].length; x++) {
            if (altMode) {
               return this;
            }

            // The whole of row 0 is tried before row 1; if no slot is empty, the grid is left as
            // it was.
            if (this.slots[y][x] == null) {
               this.withName(new Object[]{y, x, item, cellKey});
               return this;
            }
         }
      }

      return this;
   }

   // Places the item into every slot.
   @Override
   public ConfigProvider withSettings(Object[] args) {
      long sessionKey = (Long) args[0];
      ClickableItem item = (ClickableItem) args[1];
      long cellKey = sessionKey ^ 0x52ddbe9abdf6L;
      boolean normalMode = SectionSettings.isNormalMode();
      for (int x = 0; x < this.slots.length; x++) {
         for (int termY = 0; termY < this.slots[x].length; termY++) {
            // Each cell is written separately, so the viewer gets one slot update per cell.
            this.withName(new Object[]{x, termY, item, cellKey});
            if (!normalMode) {
               return this;
            }
         }
      }

      return this;
   }

   // Places the item into every slot of one row.
   @Override
   public ConfigProvider withStatus(Object[] args) {
      int row = (Integer) args[0];
      long sessionKey = (Long) args[1];
      ClickableItem item = (ClickableItem) args[2];
      long cellKey = sessionKey ^ 0x1f77635d2fa1L;
      boolean altMode = SectionSettings.isAltMode();
      // A row past the end leaves everything unchanged.
      if (!altMode && row >= this.slots.length) {
         return this;
      }

      for (int col = 0; col < this.slots[row].length; col++) {
         if (altMode) {
            return this;
         }

         this.withName(new Object[]{row, col, item, cellKey});
      }

      return this;
   }

   // Places the item into one column of every row.
   @Override
   public ConfigProvider withSection(Object[] args) {
      int col = (Integer) args[0];
      ClickableItem item = (ClickableItem) args[1];
      long sessionKey = (Long) args[2];
      long cellKey = sessionKey ^ 0x587c49146b93L;
      boolean normalMode = SectionSettings.isNormalMode();
      for (int y = 0; y < this.slots.length; y++) {
         if (!normalMode) {
            return this;
         }

         // withName skips a column past the row's end, so an out-of-range column writes nothing.
         this.withName(new Object[]{y, col, item, cellKey});
      }

      return this;
   }

   // Places the item along the border of the whole menu.
   @Override
   public ConfigProvider withList(Object[] args) {
      ClickableItem item = (ClickableItem) args[0];
      long sessionKey = (Long) args[1];
      long borderKey = sessionKey ^ 0x15eb908c2ebeL;
      // For a menu of 3 rows and 9 columns the corners are (0,0) and (2,8), which gives 9 + 9 + 1
      // + 1 = 20 border cells.
      int lastRow = this.dimensions.getRows(new Object[0]) - 1;
      int lastCol = this.dimensions.getSlots(new Object[0]) - 1;
      this.withMap(new Object[]{0, borderKey, 0, lastRow, lastCol, item});
      return this;
   }

   // Places the item along the outline of the rectangle between the two corners.
   @Override
   public ConfigProvider withMap(Object[] args) {
      int startRow = (Integer) args[0];
      long sessionKey = (Long) args[1];
      int startCol = (Integer) args[2];
      int endRow = (Integer) args[3];
      int endCol = (Integer) args[4];
      ClickableItem item = (ClickableItem) args[5];
      long cellKey = sessionKey ^ 0x22adc045db52L;
      // Both ends are inclusive. From (0,0) to (2,3), rows 0 and 2 get four cells each and row 1
      // gets only columns 0 and 3, ten cells in all; interior cells keep their items.
      for (int row = startRow; row <= endRow; row++) {
         for (int col = startCol; col <= endCol; col++) {
            if (row == startRow || row == endRow || col == startCol || col == endCol) {
               this.withName(new Object[]{row, col, item, cellKey});
            }
         }
      }

      return this;
   }

   @Override
   public ConfigProvider withBorder(Object[] args) {
      GridPoint from = (GridPoint) args[0];
      long sessionKey = (Long) args[1];
      GridPoint to = (GridPoint) args[2];
      ClickableItem item = (ClickableItem) args[3];
      long borderKey = sessionKey ^ 0x479c41ad2990L;
      int fromRow = from.getX(new Object[0]);
      int fromCol = from.getY(new Object[0]);
      int toRow = to.getX(new Object[0]);
      int toCol = to.getY(new Object[0]);
      // If from lies below or to the right of to, the loops run zero times and nothing is placed.
      return this.withMap(new Object[]{fromRow, borderKey, fromCol, toRow, toCol, item});
   }

   @Override
   public Object getProperty(Object[] args) {
      String name = (String) args[0];
      // A name that was never set gives null.
      return this.properties.get(name);
   }

   @Override
   public Object getOwner(Object[] args) {
      // The name is read from position 2 and the default from position 4; the other positions are
      // not read.
      String name = (String) args[2];
      Object defaultValue = args[4];
      boolean altMode = SectionSettings.isAltMode();
      // The check uses containsKey, so a name stored with a null value returns null rather than
      // the default.
      if (!altMode && !this.properties.containsKey(name)) {
         return defaultValue;
      }

      return this.properties.get(name);
   }

   @Override
   public ConfigProvider withTable(Object[] args) {
      String name = (String) args[0];
      Object value = args[1];
      // Setting a name again overwrites its earlier value.
      this.properties.put(name, value);
      return this;
   }

   // Pushes a slot change to the viewer while this menu is open for them.
   private void refreshViewer(int row, int col, ItemStack stack) {
      boolean normalMode = SectionSettings.isNormalMode();
      // The item reaches the screen only while the registry lists the viewer among the players who
      // have this menu open; otherwise the change stays in the grid alone.
      if (normalMode && !this.dimensions.getRegistry(new Object[0]).findPlayersByState(new Object[]{this.dimensions}).contains(this.viewer)) {
         return;
      }

      Inventory topInventory = this.viewer.getOpenInventory().getTopInventory();
      // The position is flattened row by row: with 9 columns, row 2 column 3 becomes slot 9 * 2 +
      // 3 = 21.
      topInventory.setItem(this.dimensions.getSlots(new Object[0]) * row + col, stack);
   }
}
