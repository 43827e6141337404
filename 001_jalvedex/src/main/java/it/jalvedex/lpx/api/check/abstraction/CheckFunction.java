package it.jalvedex.lpx.api.check.abstraction;

import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

/**
 * Creates a new check for a player.
 */
@FunctionalInterface
public interface CheckFunction {
    Check<?> apply(ProtocolPlayer player, CheckOptions options);
}
