package it.jalvedex.lpx.api.protocol;

import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the protocol player of every connected user.
 */
public interface PlayerRegistry {
    void uninjectAll();

    void uninject(User user);

    Optional<ProtocolPlayer> getPlayer(Player player);

    Optional<ProtocolPlayer> getPlayer(User user);

    Map<User, ProtocolPlayer> getPlayers();

    @Nullable
    ProtocolPlayer addPlayer(User user, ProtocolPlayer player);
}
