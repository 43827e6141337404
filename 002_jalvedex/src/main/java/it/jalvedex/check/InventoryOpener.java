/*
 * Opens a custom menu for a player. A Connection supplies an action, a size and a title, and a
 * Bukkit inventory owned by the player is created from them. The result of the action's runAsync
 * becomes a MenuGrid, fillInventory fills the inventory from that grid, and then the player is
 * shown the inventory. A separate check tests an InventoryType against a fixed list of nine types.
 * The static menu title starts as null.
 */
package it.jalvedex.check;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public class InventoryOpener implements InventoryHandler {

  /**
   * The list is immutable, so the set of types that isSupportedType accepts is fixed when the
   * class loads.
   */
  private static final List<InventoryType> INVENTORY_TYPES = ImmutableList.of(
          InventoryType.FURNACE, InventoryType.WORKBENCH, InventoryType.DISPENSER, InventoryType.DROPPER,
          InventoryType.ENCHANTING, InventoryType.BREWING, InventoryType.ANVIL, InventoryType.BEACON,
          InventoryType.HOPPER
  );
  private static String menuTitle;

  static {
    setMenuTitle(null);
  }

  @Override
  public Inventory openInventory(final Object[] value) {
    final long l = (long) value[0];
    final Connection connection = (Connection) value[1];
    final Player player = (Player) value[2];
    // Key derived from the caller's value and passed to fillInventory in its second slot.
    final long mask = l ^ 0xAA475500774L;
    final String title = getMenuTitle();
    final AsyncAction action = connection.getAction(new Object[0]);
    final Inventory inventory = Bukkit.createInventory(player, connection.getSize(new Object[0]), connection.getTitle(new Object[0]));
    try {
      // The grid has to exist before filling can start, so the inventory is only shown to the
      // player once it is populated.
      final MenuGrid grid = (MenuGrid) action.runAsync(new Object[]{player}).get();
      // fillInventory reads its inputs by position: the inventory at 0, the key at 1 and the grid
      // at 2.
      final Object[] args = new Object[3];
      args[2] = grid;
      args[1] = mask;
      args[0] = inventory;
      fillInventory(args);
      player.openInventory(inventory);
      if (Launcher.getInstance() != null) {
        setMenuTitle("");
      }
      return inventory;
    } catch (final CheckException2 e) {
      throw e;
    }
  }

  @Override
  public boolean isSupportedType(final Object[] value) {
    ((Long) value[0]).longValue();
    final InventoryType type = (InventoryType) value[1];
    return INVENTORY_TYPES.contains(type);
  }

  public static void setMenuTitle(String title) {
    InventoryOpener.menuTitle = title;
  }

  public static String getMenuTitle() {
    return menuTitle;
  }
}
