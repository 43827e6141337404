// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;

/**
 * Minecraft client releases, oldest to newest (same releases as ServerVersion), after UNKNOWN: a client
 * whose protocol version matches no release.
 */
public enum ClientVersion {
    UNKNOWN,
    V_1_7_10,
    V_1_8,
    V_1_8_1,
    V_1_8_2,
    V_1_8_3,
    V_1_8_4,
    V_1_8_5,
    V_1_8_6,
    V_1_8_7,
    V_1_8_8,
    V_1_8_9,
    V_1_9,
    V_1_9_1,
    V_1_9_2,
    V_1_9_3,
    V_1_9_4,
    V_1_10,
    V_1_10_1,
    V_1_10_2,
    V_1_11,
    V_1_11_1,
    V_1_11_2,
    V_1_12,
    V_1_12_1,
    V_1_12_2,
    V_1_13,
    V_1_13_1,
    V_1_13_2,
    V_1_14,
    V_1_14_1,
    V_1_14_2,
    V_1_14_3,
    V_1_14_4,
    V_1_15,
    V_1_15_1,
    V_1_15_2,
    V_1_16,
    V_1_16_1,
    V_1_16_2,
    V_1_16_3,
    V_1_16_4,
    V_1_16_5,
    V_1_17,
    V_1_17_1,
    V_1_18,
    V_1_18_1,
    V_1_18_2,
    V_1_19,
    V_1_19_1,
    V_1_19_2,
    V_1_19_3,
    V_1_19_4,
    V_1_20,
    V_1_20_1,
    V_1_20_2,
    V_1_20_3,
    V_1_20_4,
    V_1_20_5,
    V_1_20_6,
    V_1_21,
    V_1_21_1,
    V_1_21_2,
    V_1_21_3,
    V_1_21_4,
    V_1_21_5,
    V_1_21_6,
    V_1_21_7,
    V_1_21_8;

    /**
     * The release for a protocol version number: the newest release that speaks it (releases that share a
     * number speak the same protocol), or UNKNOWN.
     */
    public static ClientVersion getById(int protocolVersion) {
        ClientVersion[] values = values();
        for (int i = values.length - 1; i > 0; i--) {
            if (values[i].toServerVersion().getProtocolVersion() == protocolVersion) {
                return values[i];
            }
        }
        return UNKNOWN;
    }

    /** The release name, such as "1.20.4"; "UNKNOWN" for UNKNOWN. */
    public String getReleaseName() {
        return this == UNKNOWN ? name() : toServerVersion().getReleaseName();
    }

    public ServerVersion toServerVersion() {
        return ServerVersion.valueOf(name());
    }

    public boolean isNewerThanOrEquals(ClientVersion other) {
        return ordinal() >= other.ordinal();
    }
}
