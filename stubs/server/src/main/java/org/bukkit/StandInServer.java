// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConnection;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.entity.StandInPlayer;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.StandInInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.StandInPluginManager;
import org.bukkit.plugin.StandInServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.StandInScheduler;

/**
 * The stand-in server: a plugin manager, a scheduler, a services manager, the online players, a console
 * that writes to the server log, and a listening channel (reached through MinecraftServer's server
 * connection) that accepts the players' connections. It runs in the working directory, which is also its
 * world container.
 */
public class StandInServer implements Server {
    private final String bukkitVersion;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final File worldContainer = new File(".");
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
    private final CommandSender console = new ConsoleSender();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    // Stands for the socket the server listens on: its pipeline reads each accepted connection.
    private final EmbeddedChannel listening = new EmbeddedChannel();
    private final Map<UUID, Channel> connections = new ConcurrentHashMap<>();

    /**
     * @param bukkitVersion the version the server reports, e.g. "1.20.4-R0.1-SNAPSHOT"
     */
    public StandInServer(String bukkitVersion) {
        this.bukkitVersion = bukkitVersion;
        new MinecraftServer(new ServerConnection(List.of(listening.newSucceededFuture())));
    }

    @Override
    public String getBukkitVersion() {
        return bukkitVersion;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getWorldContainer() {
        return worldContainer;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    /**
     * Adds a player to the online players.
     */
    public void addPlayer(Player player) {
        onlinePlayers.add(player);
    }

    public void removePlayer(Player player) {
        onlinePlayers.remove(player);
    }

    /**
     * A client of the server's version connects: the listening channel accepts its channel, the client's
     * handshake (next state: login) arrives and the server reads it, the server writes its login success,
     * and the player joins (PlayerJoinEvent). Only 1.8.8 and 1.20.4 clients connect; there is no encryption,
     * compression or configuration phase. What the server reads from the channel afterwards stays in the
     * channel's inbound queue, what it writes in the outbound queue.
     */
    public Player connect(String name, UUID uuid) {
        String release = bukkitVersion.split("-")[0];
        int protocol = release.equals("1.8.8") ? 47 : release.equals("1.20.4") ? 765 : -1;
        if (protocol < 0) {
            throw new UnsupportedOperationException("The stand-in server connects clients of 1.8.8 and 1.20.4 only");
        }
        SocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000 + connections.size());
        EmbeddedChannel channel = new EmbeddedChannel() {
            @Override
            protected SocketAddress remoteAddress0() {
                return isActive() ? address : null;
            }
        };
        listening.writeInbound(channel);
        listening.readInbound();
        ByteBuf handshake = Unpooled.buffer();
        writeVarInt(handshake, 0x00);
        writeVarInt(handshake, protocol);
        writeString(handshake, "localhost");
        handshake.writeShort(25565);
        writeVarInt(handshake, 2);
        channel.writeInbound(handshake);
        ReferenceCountUtil.release(channel.readInbound());
        ByteBuf success = Unpooled.buffer();
        writeVarInt(success, 0x02);
        if (protocol >= 735) {
            success.writeLong(uuid.getMostSignificantBits()).writeLong(uuid.getLeastSignificantBits());
            writeString(success, name);
            writeVarInt(success, 0);
        } else {
            writeString(success, uuid.toString());
            writeString(success, name);
        }
        channel.writeAndFlush(success);
        connections.put(uuid, channel);
        Player player = new StandInPlayer(this, channel, name, uuid);
        addPlayer(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The player leaves: PlayerQuitEvent, then the connection's channel closes. */
    public void quit(Player player) {
        removePlayer(player);
        pluginManager.callEvent(new PlayerQuitEvent(player));
        Channel channel = connections.remove(player.getUniqueId());
        if (channel != null) {
            channel.close();
        }
    }

    private static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    private static void writeString(ByteBuf buf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(onlinePlayers);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player player : onlinePlayers) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : onlinePlayers) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    /**
     * Sends the message to every online player and to the console; returns the number of players.
     */
    @Override
    public int broadcastMessage(String message) {
        int count = 0;
        for (Player player : onlinePlayers) {
            player.sendMessage(message);
            count++;
        }
        console.sendMessage(message);
        return count;
    }

    /**
     * Registers a plugin's command under its name (a plugin does this when it is enabled).
     */
    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(), command);
    }

    /**
     * Runs the registered plugin command that the line names, with the rest of the line as its
     * arguments; a line naming no registered command is reported unknown.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        logger.info(sender.getName() + " ran /" + commandLine);
        String[] parts = commandLine.trim().split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("No command here answers to " + commandLine);
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new StandInInventory(owner, type, type.getDefaultSize(), title);
    }

    /**
     * Stops the scheduler's threads.
     */
    public void shutdown() {
        scheduler.shutdown();
    }

    /**
     * The console: its messages go to the server log.
     */
    private final class ConsoleSender implements CommandSender {
        @Override
        public void sendMessage(String message) {
            logger.info(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }
}
