// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;

/**
 * Minecraft server releases, oldest to newest, with their protocol version numbers (taken from the
 * minecraft-data package's pc/common/protocolVersions.json).
 */
public enum ServerVersion {
    V_1_7_10(5),
    V_1_8(47),
    V_1_8_1(47),
    V_1_8_2(47),
    V_1_8_3(47),
    V_1_8_4(47),
    V_1_8_5(47),
    V_1_8_6(47),
    V_1_8_7(47),
    V_1_8_8(47),
    V_1_8_9(47),
    V_1_9(107),
    V_1_9_1(108),
    V_1_9_2(109),
    V_1_9_3(110),
    V_1_9_4(110),
    V_1_10(210),
    V_1_10_1(210),
    V_1_10_2(210),
    V_1_11(315),
    V_1_11_1(316),
    V_1_11_2(316),
    V_1_12(335),
    V_1_12_1(338),
    V_1_12_2(340),
    V_1_13(393),
    V_1_13_1(401),
    V_1_13_2(404),
    V_1_14(477),
    V_1_14_1(480),
    V_1_14_2(485),
    V_1_14_3(490),
    V_1_14_4(498),
    V_1_15(573),
    V_1_15_1(575),
    V_1_15_2(578),
    V_1_16(735),
    V_1_16_1(736),
    V_1_16_2(751),
    V_1_16_3(753),
    V_1_16_4(754),
    V_1_16_5(754),
    V_1_17(755),
    V_1_17_1(756),
    V_1_18(757),
    V_1_18_1(757),
    V_1_18_2(758),
    V_1_19(759),
    V_1_19_1(760),
    V_1_19_2(760),
    V_1_19_3(761),
    V_1_19_4(762),
    V_1_20(763),
    V_1_20_1(763),
    V_1_20_2(764),
    V_1_20_3(765),
    V_1_20_4(765),
    V_1_20_5(766),
    V_1_20_6(766),
    V_1_21(767),
    V_1_21_1(767),
    V_1_21_2(768),
    V_1_21_3(768),
    V_1_21_4(769),
    V_1_21_5(770),
    V_1_21_6(771),
    V_1_21_7(772),
    V_1_21_8(772);

    private final String releaseName = name().substring(2).replace('_', '.');
    private final int protocolVersion;

    ServerVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /** The protocol version number a client of this release sends in its handshake. */
    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getReleaseName() {
        return releaseName;
    }

    /** The releases newest first. */
    public static ServerVersion[] reversedValues() {
        ServerVersion[] values = values();
        ServerVersion[] reversed = new ServerVersion[values.length];
        for (int i = 0; i < values.length; i++) {
            reversed[i] = values[values.length - 1 - i];
        }
        return reversed;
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
