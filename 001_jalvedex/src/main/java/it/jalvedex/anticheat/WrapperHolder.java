package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Obfuscator flow-state holder: returns the array last set (null before). */
final class WrapperHolder {
    private static PacketWrapper[] wrappers;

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
