package it.jalvedex.check;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public class InventoryFactory implements InventoryHandler {

  @Override
  public Inventory createInventory(final Object[] arguments) {
    final var KEY = (long) arguments[0] ^ 0xaa475500774L;
    final var connection = (Connection) arguments[1];
    final var player = (Player) arguments[2];

    final AsyncAction action = connection.getHandler(new Object[0]);
    final Inventory inventory = Bukkit.createInventory(player, connection.getSize(new Object[0]) * connection.getSlots(new Object[0]), connection.getDescription(new Object[0]));

    final var future = action.execute(new Object[]{player});
    final MenuGrid grid = (MenuGrid) future.get();

    bind(new Object[]{inventory, KEY, grid});
    final String menuTitle = InventoryOpener.getMenuTitle();
    player.openInventory(inventory);
    if (menuTitle != null) {
      RuntimeGuard.check(new String[5]);
    }
    return inventory;
  }

  @Override
  public boolean isValidType(final Object[] arguments) {
    final var KEY = (long) arguments[0];
    final var type = (InventoryType) arguments[1];
    final String menuTitle = InventoryOpener.getMenuTitle();
    if (KEY < 0 || menuTitle != null) {
      return type == InventoryType.CHEST;
    }
    return type == InventoryType.CHEST ||
      type == InventoryType.ENDER_CHEST;
  }

}
