// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;

/** Minecraft server releases, oldest to newest. */
public enum ServerVersion {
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

    private final String releaseName = name().substring(2).replace('_', '.');

    public String getReleaseName() {
        return releaseName;
    }

    public static ServerVersion getLatest() {
        ServerVersion[] values = values();
        return values[values.length - 1];
    }

    /**
     * The constant for a version string such as "1.20.4": the exact release, else the newest release
     * not newer than it, else the newest release.
     */
    public static ServerVersion fromReleaseName(String version) {
        int[] wanted = parse(version);
        if (wanted == null) {
            return getLatest();
        }
        ServerVersion found = null;
        for (ServerVersion candidate : values()) {
            if (compare(parse(candidate.releaseName), wanted) <= 0) {
                found = candidate;
            }
        }
        return found == null ? values()[0] : found;
    }

    static int[] parse(String version) {
        if (version == null) {
            return null;
        }
        String[] parts = version.trim().split("\\.");
        int[] numbers = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return numbers;
    }

    static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    public ClientVersion toClientVersion() {
        return ClientVersion.valueOf(name());
    }

    public boolean isNewerThan(ServerVersion other) {
        return ordinal() > other.ordinal();
    }

    public boolean isNewerThanOrEquals(ServerVersion other) {
        return ordinal() >= other.ordinal();
    }

    public boolean isOlderThan(ServerVersion other) {
        return ordinal() < other.ordinal();
    }

    public boolean isOlderThanOrEquals(ServerVersion other) {
        return ordinal() <= other.ordinal();
    }

    public boolean is(VersionComparison comparison, ServerVersion other) {
        switch (comparison) {
            case EQUALS:
                return this == other;
            case NEWER_THAN:
                return isNewerThan(other);
            case NEWER_THAN_OR_EQUALS:
                return isNewerThanOrEquals(other);
            case OLDER_THAN:
                return isOlderThan(other);
            case OLDER_THAN_OR_EQUALS:
                return isOlderThanOrEquals(other);
            default:
                return false;
        }
    }
}
