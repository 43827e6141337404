package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Obfuscator flow-state holder: returns the array last set (null before). */
final class WrapperHolder {
    // Set, as the obfuscator leaves it, so that the readers take their plain path.
    private static PacketWrapper[] wrappers = new PacketWrapper[0];

    private WrapperHolder() {
    }

    static PacketWrapper[] getWrappers() {
        return wrappers;
    }

    static PacketWrapper[] wrappers() {
        return wrappers;
    }

    static void setWrappers(PacketWrapper[] value) {
        wrappers = value;
    }
}
