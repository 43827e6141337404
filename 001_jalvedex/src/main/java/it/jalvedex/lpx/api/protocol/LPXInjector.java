package it.jalvedex.lpx.api.protocol;

import it.jalvedex.lpx.api.player.ProtocolPlayer;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Injects the plugin's handlers into the connections of players and keeps their protocol players.
 */
public interface LPXInjector {
    boolean inject(Player player);

    void uninject(Player player, boolean force);

    Optional<ProtocolPlayer> getPlayer(Player player);

    Map<UUID, ProtocolPlayer> getPlayers();
}
