/*
 * Builds a Bukkit inventory sized and titled from a GridLayout, fills it through the player's
 * GridEditor and opens it. It also decides which inventory types count as storage. Both methods
 * take their arguments packed in an Object array and read the shared
 * FallbackViewMatcher.guardLevel.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public class InventoryOpener implements InventoryMatcher
{
    @Override
    public Inventory openInventory(final Object[] objects) {
        final GridLayout layout = (GridLayout) objects[0];
        final long sad = (long) objects[1] ^ 0x7c9ce0a98f0eL;
        final Player player = (Player) objects[2];
        final int guard = FallbackViewMatcher.guardLevel;
        final ViewManager manager = layout.getViewManager(new Object[0]);
        // The size is rows times columns, so a 3 by 9 layout gives 27 slots; Bukkit rejects chest
        // sizes that are not a multiple of nine.
        final Inventory inventory = Bukkit.createInventory(player, layout.getRows(new Object[0]) * layout.getColumns(new Object[0]), layout.getTitle(new Object[0]));
        final GridEditor editor = (GridEditor) manager.findEditor(new Object[]{ player }).get();
        // Filling happens before openInventory, so the player first sees the inventory with its
        // contents already in place.
        fillInventory(new Object[]{ inventory, sad, editor });
        player.openInventory(inventory);
        if (guard != 0) {
            WrappedPacket.packetSerial++;
        }
        return inventory;
    }

    @Override
    public boolean isStorageType(final Object[] objects) {
        final InventoryType type = (InventoryType) objects[0];
        final long sad = (long) objects[1];
        final int guard = FallbackViewMatcher.guardLevel;
        // a non-positive key or a set guard only accepts plain chests
        if (sad <= 0L || guard != 0) {
            return type == InventoryType.CHEST;
        }
        return type == InventoryType.CHEST || type == InventoryType.ENDER_CHEST;
    }
}
