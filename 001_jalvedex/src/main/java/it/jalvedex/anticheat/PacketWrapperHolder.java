package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Obfuscator flow-state holder: an array that nothing sets, so it reads null. */
final class PacketWrapperHolder {
    private static PacketWrapper[] wrappers;

    private PacketWrapperHolder() {
    }

    static PacketWrapper[] getWrappers() {
        return wrappers;
    }
}
