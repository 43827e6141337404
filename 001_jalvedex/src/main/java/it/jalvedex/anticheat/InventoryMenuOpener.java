/*
 * Builds and opens a menu inventory for a player, and reports whether an inventory type is one of
 * nine listed container types. getInventory creates a Bukkit inventory from the menu's type and
 * subtitle, fills it using the player's session config, then opens it. A static int array is
 * shared through setState and getState.
 */
package it.jalvedex.anticheat;

import com.google.common.collect.ImmutableList;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public class InventoryMenuOpener implements InventoryFiller {
    private static final List<InventoryType> menuTypes = ImmutableList.of(
            InventoryType.FURNACE, InventoryType.WORKBENCH, InventoryType.DISPENSER, InventoryType.DROPPER,
            InventoryType.ENCHANTING, InventoryType.BREWING, InventoryType.ANVIL, InventoryType.BEACON, InventoryType.HOPPER);
    private static int[] state = null;

    public InventoryMenuOpener() {
    }

    @Override
    public Inventory getInventory(Object[] args) {
        // args must be [InventoryMenu, Long, Player] in that order; a wrong type throws
        // ClassCastException and a null Long throws on unboxing.
        InventoryMenu menu = (InventoryMenu) args[0];
        long seed = (Long) args[1];
        Player player = (Player) args[2];
        long fillKey = seed ^ 0x32d7a657cc3aL;
        PlayerDataManager registry = menu.getRegistry(new Object[0]);
        Inventory inventory = Bukkit.createInventory(player, menu.getType(new Object[0]), menu.getSubtitle(new Object[0]));
        int[] currentState = getState();
        // The session value is unwrapped with get() and cast, so a player without a ConfigProvider
        // session makes this call fail.
        ConfigProvider config = (ConfigProvider) registry.getSession(new Object[]{player}).get();
        this.fillInventory(new Object[]{inventory, fillKey, config});
        int[] stateCopy = currentState;
        player.openInventory(inventory);
        // After the inventory is open, a null result from PacketWrapper.TY() replaces the shared
        // state with a new two-element array.
        if (PacketWrapper.TY() == null) {
            setState(new int[2]);
        }

        return inventory;
    }

    @Override
    public boolean isFull(Object[] args) {
        long seed = (Long) args[0];
        InventoryType type = (InventoryType) args[1];
        // The seed is read but only the type decides the result.
        return menuTypes.contains(type);
    }

    public static void setState(int[] state) {
        InventoryMenuOpener.state = state;
    }

    public static int[] getState() {
        return state;
    }
}
