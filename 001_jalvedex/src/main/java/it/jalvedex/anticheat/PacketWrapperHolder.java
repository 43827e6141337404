package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Obfuscator flow-state holder: set, as the obfuscator leaves it, so that WrittenBookCheck takes its real path. */
final class PacketWrapperHolder {
    private static PacketWrapper[] wrappers = new PacketWrapper[0];

    private PacketWrapperHolder() {
    }

    static PacketWrapper[] getWrappers() {
        return wrappers;
    }
}
