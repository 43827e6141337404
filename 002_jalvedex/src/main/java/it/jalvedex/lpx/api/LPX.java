/*
 * Central facade of the API that exposes the server name, the plugin, the player registry and the
 * check manager, along with update state, first-join time and a heavy packet-logging switch.
 */
package it.jalvedex.lpx.api;

import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.protocol.PlayerRegistry;

import java.util.logging.Logger;

public interface LPX {
    String getServer();

    LPXPlugin getPlugin();

    PlayerRegistry getRegistry();

    CheckManager getCheckManager();

    void disable(boolean disableOnServer);


    void reloadConfig();

    /**
     * Delegates to the plugin's logger, so it relies on getPlugin returning a non-null plugin.
     */
    default Logger getLogger() {
        return this.getPlugin().getLogger();
    }

    boolean isUpdated();

    void setUpdated(boolean updated);

    long getFirstJoinTime();

    void setFirstJoinTime(final long firstJoinTime);

    boolean canPacketLogHeavy();


}
