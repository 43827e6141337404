package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Obfuscator flow-state holder used by Coordinate: an array that nothing sets, so it reads null (the real path). */
final class StyleHelper {
    private static PacketWrapper[] cache;

    private StyleHelper() {
    }

    static PacketWrapper[] fromCache() {
        return cache;
    }
}
