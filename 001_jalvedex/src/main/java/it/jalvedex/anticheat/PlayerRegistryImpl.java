/*
 * Maps each packetevents User to its ProtocolPlayer in a ConcurrentHashMap. Players can be looked
 * up by Bukkit Player or by User, and callers get a read-only view of the map. The constructor
 * registers a LoginInjector that receives this registry. uninject removes a user, unregisters that
 * UUID's alerts through the shutdown handler, and queues cancellation of the thread task on the
 * user's Netty event loop.
 */
package it.jalvedex.anticheat;

import io.netty.channel.Channel;
import io.netty.channel.EventLoop;

import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.PlayerRegistry;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class PlayerRegistryImpl implements PlayerRegistry {

    private final LpxPluginImpl plugin;
    private final Map<User, ProtocolPlayer> players;

    /**
     * The static array is created with length 3 when the class loads. Each construction replaces
     * it with length 2 when TY() returns null.
     */
    private static @Getter @Setter PacketWrapper[] wrappers;

    static {
        if(getWrappers() == null) setWrappers(new PacketWrapper[3]);
    }

    public PlayerRegistryImpl(long seed, LpxPluginImpl plugin) {
        this.players = new ConcurrentHashMap<>();

        this.plugin = plugin;
        PacketEvents.getAPI().getEventManager().registerListener(new LoginInjector(plugin, this));

        if(PacketWrapper.TY() == null) setWrappers(new PacketWrapper[2]);
    }

    @Override
    public void uninjectAll() {
        PacketWrapper[] currentWrappers = getWrappers();
        // Copies the keys first because uninject removes entries from the live map during the
        // loop.
        Set<User> users = new HashSet<>(players.keySet());
        for (User user : users) {
            this.uninject(user);
            // The array is read once before the loop, so a null value stops the loop after the
            // first user.
            if (currentWrappers == null) break;
        }
    }

    @Override
    public void uninject(User user) {
        ProtocolPlayer player = players.remove(user);
        // An unknown user, or one that was already uninjected, is ignored.
        if(player == null) return;

        UUID uuid = user.getUUID();
        // A null UUID, channel or event loop ends the cleanup early, but the map entry has already
        // been removed by then.
        if (uuid == null) return;
        this.plugin.getShutdownHandler(new Object[0]).unregisterAlerts(new Object[]{uuid});

        Channel channel = (Channel) user.getChannel();
        if (channel == null) return;

        EventLoop eventLoop = channel.eventLoop();

        if(eventLoop == null) return;

        // The lambda runs on the event loop, so Thread.currentThread() passes that loop's own
        // thread to cancelThreadTask.
        eventLoop.execute(() -> this.plugin.getListenerManager(new Object[0]).cancelThreadTask(new Object[]{uuid, Thread.currentThread(), eventLoop}));
    }

    @Override
    public Optional<ProtocolPlayer> getPlayer(Player player) {
        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
        // A Bukkit player with no packetevents User gives an empty Optional, and the map is not
        // queried.
        if(user == null) return Optional.empty();

        return this.getPlayer(user);
    }

    @Override
    public Optional<ProtocolPlayer> getPlayer(User user) {
        return Optional.ofNullable(this.players.get(user));
    }

    @Override
    public Map<User, ProtocolPlayer> getPlayers() {
        // Returns a view rather than a copy, so later additions and removals show up in it.
        return Collections.unmodifiableMap(this.players);
    }

    @Override
    @Nullable
    public ProtocolPlayer addPlayer(User user, ProtocolPlayer player) {
        // Returns the player previously stored for this user, or null if there was none.
        return this.players.put(user, player);
    }
}
