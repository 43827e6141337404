// Stand-in for the Minecraft server's API (host): the player of a connection to the stand-in server.
package org.bukkit.entity;

import io.netty.channel.Channel;
import net.md_5.bungee.api.chat.BaseComponent;
import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.NetworkManager;
import net.minecraft.server.v1_8_R3.PlayerConnection;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.StandInServer;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

import java.util.UUID;

/**
 * A connected player: a name and UUID, and the server's player behind it (getHandle()) whose connection's
 * network manager holds the channel. The stand-in server has no world, so what a player has in a world
 * (location, game mode, inventories, movement) is not there. One class for every version: CraftBukkit 1.8 R3's
 * CraftPlayer, the one the plugin's started code casts to.
 */
public class StandInPlayer extends CraftPlayer {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final EntityPlayer handle = new EntityPlayer();

    public StandInPlayer(StandInServer server, Channel channel, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        handle.playerConnection = new PlayerConnection(new NetworkManager(channel));
    }

    @Override
    public EntityPlayer getHandle() {
        return handle;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    /** The message goes to the server log, addressed to the player. */
    @Override
    public void sendMessage(String message) {
        server.getLogger().info("[to " + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String name) {
        return isOp();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /** The player leaves with the message in the server log. */
    @Override
    public void kickPlayer(String message) {
        server.getLogger().info(name + " was kicked: " + message);
        server.quit(this);
    }

    @Override
    public Location getLocation() {
        throw noWorld();
    }

    @Override
    public World getWorld() {
        throw noWorld();
    }

    @Override
    public GameMode getGameMode() {
        throw noWorld();
    }

    @Override
    public boolean isFlying() {
        throw noWorld();
    }

    @Override
    public Vector getVelocity() {
        throw noWorld();
    }

    @Override
    public PlayerInventory getInventory() {
        throw noWorld();
    }

    @Override
    public InventoryView getOpenInventory() {
        throw noWorld();
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        throw noWorld();
    }

    @Override
    public void closeInventory() {
        throw noWorld();
    }

    /** Component messages go to the server log as legacy text. */
    @Override
    public Spigot spigot() {
        return components -> sendMessage(BaseComponent.toLegacyText(components));
    }

    private static UnsupportedOperationException noWorld() {
        return new UnsupportedOperationException("The stand-in server has no world");
    }
}
