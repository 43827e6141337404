package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * The item-data mode a check reads from its config: which item data it strips, and for whom.
 * It also holds an obfuscator flow-state array, set when the class loads: the checks that read it take
 * their normal path while it is set.
 */
enum PacketWrappers {
    NONE,
    SMART,
    ALL,
    CREATIVE,
    PACKET_SIZE,
    DISABLED,
    DEFAULT;

    private static PacketWrapper[] wrappers;

    static {
        setWrappers(new PacketWrapper[2]);
    }

    /**
     * @param args {@code [String name]}
     * @return The mode with that name (any case), or DEFAULT when the name is unknown.
     */
    static PacketWrappers fromName(Object[] args) {
        String name = (String) args[0];
        for (PacketWrappers mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return DEFAULT;
    }

    /**
     * @param args {@code [String name]}
     * @return The same as {@link #fromName(Object[])}.
     */
    static PacketWrappers parse(Object[] args) {
        return fromName(args);
    }

    static PacketWrapper[] getWrappers() {
        return wrappers;
    }

    static void setWrappers(PacketWrapper[] value) {
        wrappers = value;
    }
}
