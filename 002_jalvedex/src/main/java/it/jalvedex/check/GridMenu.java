/*
 * Keeps a rows-by-columns grid of button factories for one player's menu and mirrors each cell
 * change into the top inventory that player has open. Every cell write goes through setSlot, which
 * stores the button, builds its item and hands it to refreshView. The bulk fills and addItem are
 * loops over setSlot. Named regions and named attributes are kept in two maps owned by this
 * instance. Parameters arrive as an Object array and are cast by position, and each Key2-taking
 * variant reads row and column from the key, then forwards to the int-based method with its token
 * XORed by that variant's own constant.
 */
package it.jalvedex.check;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class GridMenu implements MenuGrid {

   private static final long key = 32429359670863L;
   /**
    * Gives the grid dimensions and the manager that refreshView asks for current viewers; it is
    * also passed to every region built here.
    */
   private final Connection size;
   private final RandomSource2 rng;
   /**
    * Indexed [row][column]; a null cell counts as empty for findEmptySlot and addItem.
    */
   private final ButtonFactory[][] slots;
   private final Player viewer;
   /**
    * Only createRegion stores here, and a later call with the same name replaces the earlier
    * region.
    */
   private final Map<String, Command> regions;
   private final Map<String, Object> attributes;


   public GridMenu(long seed, Connection size, Player viewer) {
      this.rng = new PagedList(seed ^ key ^ 0x52fb026515b2L);
      String[] names = Mode.getNames();
      this.regions = new HashMap<>();
      this.attributes = new HashMap<>();
      this.size = size;
      this.viewer = viewer;
      // The array is sized once from size, so later changes to the rows or columns that size
      // reports don't resize this grid.
      this.slots = new ButtonFactory[size.getRows(new Object[0])][size.getColumns(new Object[0])];
      if(names == null) {
         NameHolder.setNames(new String[1]);
      }
   }

   @Override
   public Connection getSize(Object[] args) {
      return this.size;
   }

   @Override
   public RandomSource2 getRng(Object[] args) {
      return this.rng;
   }

   @Override
   public Optional findRegion(Object[] args) {
      String name = (String)args[0];
      // Empty Optional when no region is registered under this name.
      return Optional.ofNullable(this.regions.get(name));
   }

   @Override
   public Command createRegion(Object[] args) {
      String name = (String)args[0];
      Mode mode = (Mode)args[1];
      long token = ((Long)args[2]).longValue();
      int row = ((Integer)args[3]).intValue();
      int column = ((Integer)args[4]).intValue();
      long derived = token ^ 0x4f7cdf5f6259L;
      // The region is both registered under name, replacing any previous one, and returned.
      Command region = new RateLimiter(this, this.size, mode, row, derived, column);
      this.regions.put(name, region);
      return region;
   }

   @Override
   public Command createRegionAt(Object[] args) {
      String name = (String)args[0];
      Mode mode = (Mode)args[1];
      long token = ((Long)args[2]).longValue();
      Key2 position = (Key2)args[3];
      long derived = token ^ 0xffcece1755fL;
      int row = position.getRow(new Object[0]);
      int column = position.getColumn(new Object[0]);
      // Delegates to createRegion, so the region is registered just like one made with an explicit
      // row and column.
      return this.createRegion(new Object[]{name, mode, Long.valueOf(derived), Integer.valueOf(row), Integer.valueOf(column)});
   }

   @Override
   public Command buildRegion(Object[] args) {
      Mode mode = (Mode)args[0];
      int row = ((Integer)args[1]).intValue();
      int column = ((Integer)args[2]).intValue();
      long token = ((Long)args[3]).longValue();
      long derived = token ^ 0x1667e884694eL;
      // Unlike createRegion, the region is returned without being put in regions, so findRegion
      // won't find it later.
      return new RateLimiter(this, this.size, mode, row, derived, column);
   }

   @Override
   public Command buildRegionAt(Object[] args) {
      Mode mode = (Mode)args[0];
      long token = ((Long)args[1]).longValue();
      Key2 position = (Key2)args[2];
      long derived = token ^ 0x3de32d506e8dL;
      int row = position.getRow(new Object[0]);
      int column = position.getColumn(new Object[0]);
      return this.buildRegion(new Object[]{mode, Integer.valueOf(row), Integer.valueOf(column), Long.valueOf(derived)});
   }

   @Override
   public ButtonFactory[][] getSlots(Object[] args) {
      return this.slots;
   }

   @Override
   public Optional findEmptySlot(Object[] args) {
      long token = ((Long)args[0]).longValue();
      long derived = token ^ 0x55d4ade0cfeL;
      String[] names = Mode.getNames();
      // Scans row by row, left to right, and answers with the first null cell; with row 0 full and
      // row 1 empty, the result is Key2(1, 0).
      for(int row = 0; row < this.slots.length; row++) {
         for(int column = 0; column < this.slots[0].length; column++) {
            Optional slot = this.getSlot(new Object[]{Integer.valueOf(row), Long.valueOf(derived), Integer.valueOf(column)});
            if(names == null) {
               return slot;
            }

            if(!slot.isPresent()) {
               return Optional.of(new Key2(row, column));
            }
         }
      }

      // Reached when every cell holds a button.
      return Optional.empty();
   }

   @Override
   public Optional getSlot(Object[] args) {
      int row = ((Integer)args[0]).intValue();
      long token = ((Long)args[1]).longValue();
      int column = ((Integer)args[2]).intValue();
      String[] names = Mode.getNames();
      // Only upper bounds are checked here, so row and column are expected to be non-negative.
      if(row >= this.slots.length) {
         return Optional.empty();
      }

      if(token >= 0L && names != null && column >= this.slots[row].length) {
         return Optional.empty();
      }

      return Optional.ofNullable(this.slots[row][column]);
   }

   @Override
   public Optional getSlotAt(Object[] args) {
      Key2 position = (Key2)args[0];
      long token = ((Long)args[1]).longValue();
      long derived = token ^ 0x7b99fa51ebbaL;
      int row = position.getRow(new Object[0]);
      int column = position.getColumn(new Object[0]);
      return this.getSlot(new Object[]{Integer.valueOf(row), Long.valueOf(derived), Integer.valueOf(column)});
   }

   @Override
   public MenuGrid setSlot(Object[] args) {
      int row = ((Integer)args[0]).intValue();
      int column = ((Integer)args[1]).intValue();
      ButtonFactory button = (ButtonFactory)args[2];
      long token = ((Long)args[3]).longValue();
      long derived = token ^ 0x49038c9437d7L;
      String[] names = Mode.getNames();
      // An out-of-range cell leaves both the grid and the view untouched and still returns this
      // for chaining.
      if(row >= this.slots.length) {
         return this;
      }

      if(names != null && column >= this.slots[row].length) {
         return this;
      }

      // The cell is stored before the item is built, so the grid already holds the new button if
      // item creation throws.
      this.slots[row][column] = button;
      ItemStack item;
      if(token <= 0L) {
         item = button.createItem(names);
      } else if(names != null && button == null) {
         item = null;
      } else {
         item = button.createItem(new Object[0]);
      }

      // Each accepted write pushes its item to the viewer's open inventory at once.
      this.refreshView(new Object[]{Integer.valueOf(row), Integer.valueOf(column), item, Long.valueOf(derived)});
      return this;
   }

   @Override
   public MenuGrid setSlotAt(Object[] args) {
      Key2 position = (Key2)args[0];
      ButtonFactory button = (ButtonFactory)args[1];
      long token = ((Long)args[2]).longValue();
      long derived = token ^ 0x5a163fc979d5L;
      int row = position.getRow(new Object[0]);
      int column = position.getColumn(new Object[0]);
      return this.setSlot(new Object[]{Integer.valueOf(row), Integer.valueOf(column), button, Long.valueOf(derived)});
   }

   @Override
   public MenuGrid addItem(Object[] args) {
      ButtonFactory button = (ButtonFactory)args[0];
      long token = ((Long)args[1]).longValue();
      long derived = token ^ 0x42cc1553b0bcL;
      String[] names = Mode.getNames();
      // Places the button in the first null cell in row-major order and stops there; when no cell
      // is null nothing changes.
      for(int row = 0; row < this.slots.length; row++) {
         for(int column = 0; column < this.slots[0].length; column++) {
            if(names == null) {
               return this;
            }

            if(this.slots[row][column] == null) {
               this.setSlot(new Object[]{Integer.valueOf(row), Integer.valueOf(column), button, Long.valueOf(derived)});
               return this;
            }
         }
      }

      return this;
   }

   @Override
   public MenuGrid fillAll(Object[] args) {
      long token = ((Long)args[0]).longValue();
      ButtonFactory button = (ButtonFactory)args[1];
      long derived = token ^ 0x4d109c3fdd26L;
      String[] names = Mode.getNames();
      // Unlike fillRect, this writes every cell, interior included.
      for(int row = 0; row < this.slots.length; row++) {
         for(int column = 0; column < this.slots[row].length; column++) {
            this.setSlot(new Object[]{Integer.valueOf(row), Integer.valueOf(column), button, Long.valueOf(derived)});
            if(names == null) {
               return this;
            }
         }

         if(names == null) {
            return this;
         }
      }

      return this;
   }

   @Override
   public MenuGrid fillRow(Object[] args) {
      int row = ((Integer)args[0]).intValue();
      long token = ((Long)args[1]).longValue();
      ButtonFactory button = (ButtonFactory)args[2];
      long derived = token ^ 0x5899181d1189L;
      String[] names = Mode.getNames();
      // An out-of-range row returns without touching any cell.
      if(names == null || row >= this.slots.length) {
         return this;
      }

      for(int column = 0; column < this.slots[row].length; column++) {
         this.setSlot(new Object[]{Integer.valueOf(row), Integer.valueOf(column), button, Long.valueOf(derived)});
      }

      return this;
   }

   @Override
   public MenuGrid fillColumn(Object[] args) {
      int column = ((Integer)args[0]).intValue();
      ButtonFactory button = (ButtonFactory)args[1];
      long token = ((Long)args[2]).longValue();
      long derived = token ^ 0x1e290fa55a5fL;
      String[] names = Mode.getNames();
      // The column isn't checked here, so its bounds are left to setSlot for each row.
      for(int row = 0; row < this.slots.length; row++) {
         if(names == null) {
            return this;
         }

         this.setSlot(new Object[]{Integer.valueOf(row), Integer.valueOf(column), button, Long.valueOf(derived)});
      }

      return this;
   }

   @Override
   public MenuGrid fillGrid(Object[] args) {
      ButtonFactory button = (ButtonFactory)args[0];
      long token = ((Long)args[1]).longValue();
      long derived = token ^ 0x771c68475647L;
      // The rectangle spans the whole grid: 6 rows and 9 columns give corners (0,0) and (5,8).
      // Because fillRect writes only border cells, just the outer ring is filled.
      int lastRow = this.size.getRows(new Object[0]) - 1;
      int lastColumn = this.size.getColumns(new Object[0]) - 1;
      return this.fillRect(new Object[]{Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(lastRow), Integer.valueOf(lastColumn), button, Long.valueOf(derived)});
   }

   @Override
   public MenuGrid fillRect(Object[] args) {
      int fromRow = ((Integer)args[0]).intValue();
      int fromColumn = ((Integer)args[1]).intValue();
      int toRow = ((Integer)args[2]).intValue();
      int toColumn = ((Integer)args[3]).intValue();
      ButtonFactory button = (ButtonFactory)args[4];
      long token = ((Long)args[5]).longValue();
      long derived = token ^ 0x16b588770172L;
      String[] names = Mode.getNames();
      if(names == null) {
         return this;
      }

      // only the cells on the border of the rectangle are set
      for(int row = fromRow; row <= toRow; row++) {
         for(int column = fromColumn; column <= toColumn; column++) {
            // With corners (1,1) and (3,4), this sets all of rows 1 and 3 plus columns 1 and 4 of
            // row 2. That is 10 cells, and (2,2) and (2,3) are left as they were.
            if(row == fromRow || row == toRow || column == fromColumn || column == toColumn) {
               this.setSlot(new Object[]{Integer.valueOf(row), Integer.valueOf(column), button, Long.valueOf(derived)});
            }
         }
      }

      return this;
   }

   @Override
   public MenuGrid fillRectAt(Object[] args) {
      long token = ((Long)args[0]).longValue();
      Key2 from = (Key2)args[1];
      Key2 to = (Key2)args[2];
      ButtonFactory button = (ButtonFactory)args[3];
      long derived = token ^ 0x3296ec3d672cL;
      // Both corners are inclusive, as in fillRect.
      int fromRow = from.getRow(new Object[0]);
      int fromColumn = from.getColumn(new Object[0]);
      int toRow = to.getRow(new Object[0]);
      int toColumn = to.getColumn(new Object[0]);
      return this.fillRect(new Object[]{Integer.valueOf(fromRow), Integer.valueOf(fromColumn), Integer.valueOf(toRow), Integer.valueOf(toColumn), button, Long.valueOf(derived)});
   }

   @Override
   public Object getAttribute(Object[] args) {
      String name = (String)args[0];
      // Gives null both when the name is absent and when it was stored with a null value.
      return this.attributes.get(name);
   }

   @Override
   public Object getAttributeOr(Object[] args) {
      String name = (String)args[0];
      Object fallback = args[1];
      long token = ((Long)args[2]).longValue();
      String[] names = Mode.getNames();
      if(token <= 0L) {
         return this.attributes;
      }

      // containsKey is used so that an attribute explicitly set to null still yields null rather
      // than the fallback.
      if(names != null && !this.attributes.containsKey(name)) {
         return fallback;
      }

      return this.attributes.get(name);
   }

   @Override
   public MenuGrid setAttribute(Object[] args) {
      String name = (String)args[0];
      Object value = args[1];
      // Overwrites any previous value for the name.
      this.attributes.put(name, value);
      return this;
   }

   private void refreshView(Object[] args) {
      int row = ((Integer)args[0]).intValue();
      int column = ((Integer)args[1]).intValue();
      ItemStack item = (ItemStack)args[2];
      long token = ((Long)args[3]).longValue();
      token = key ^ token;
      String[] names = Mode.getNames();
      // Skips the update when this viewer isn't among those the manager lists for this menu's size
      // object.
      if(names != null && !this.size.getManager(new Object[0]).getViewers(new Object[]{this.size}).contains(this.viewer)) {
         return;
      }

      Inventory inventory = this.viewer.getOpenInventory().getTopInventory();
      // The slot index is row-major: with 9 columns, row 2 column 3 maps to 9*2+3 = 21.
      inventory.setItem(this.size.getColumns(new Object[0]) * row + column, item);
   }
}
