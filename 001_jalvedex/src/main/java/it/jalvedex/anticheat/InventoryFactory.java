/*
 * Builds a menu inventory sized rows times slots and titled with the menu's subtitle, fills it
 * from the player's session settings through fillInventory, then opens it for that player. isFull
 * decides which inventory types count.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public class InventoryFactory implements InventoryFiller {

    @Override
    public Inventory getInventory(Object[] args) {
        InventoryMenu menu = (InventoryMenu) args[0];
        long key = (Long) args[1];
        Player player = (Player) args[2];
        key ^= 0x32D7A657CC3AL;
        PlayerDataManager registry = menu.getRegistry(new Object[0]);
        int[] flags = ControlFlags.get();
        // Bukkit expects a multiple of 9 here, so rows times slots must give one.
        Inventory inventory = Bukkit.createInventory(player, menu.getRows(new Object[0]) * menu.getSlots(new Object[0]), menu.getSubtitle(new Object[0]));
        // The session is unwrapped with get() and cast, so it must be present and a
        // ConfigProvider.
        ConfigProvider settings = (ConfigProvider) registry.getSession(new Object[]{player}).get();
        fillInventory(new Object[]{inventory, key, settings});
        player.openInventory(inventory);
        if (flags != null) {
            PacketWrapper.JJ(new String[5]);
        }
        return inventory;
    }

    @Override
    public boolean isFull(Object[] args) {
        long key = (Long) args[0];
        InventoryType inventoryType = (InventoryType) args[1];
        int[] flags = ControlFlags.get();
        // A negative key or non-null flags narrow the match to CHEST alone; otherwise ENDER_CHEST
        // matches too.
        if (key < 0L || flags != null) {
            return inventoryType == InventoryType.CHEST;
        }
        return inventoryType == InventoryType.CHEST || inventoryType == InventoryType.ENDER_CHEST;
    }
}
