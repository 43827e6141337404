// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * An online player. The server side (CraftPlayer) implements it.
 */
public interface Player extends HumanEntity, CommandSender, InventoryHolder {
    UUID getUniqueId();

    boolean isOnline();

    Player getPlayer();

    Location getLocation();

    World getWorld();

    GameMode getGameMode();

    boolean isFlying();

    PlayerInventory getInventory();

    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    boolean performCommand(String command);

    void kickPlayer(String message);

    Spigot spigot();

    /**
     * Chat with components (bungeecord-chat).
     */
    interface Spigot {
        void sendMessage(BaseComponent... components);
    }
}
