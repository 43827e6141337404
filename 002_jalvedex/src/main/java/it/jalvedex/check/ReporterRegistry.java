package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Obfuscator flow-state holder used by AbstractIndexed: a non-null array runs the real path. */
final class ReporterRegistry {
    private static final PacketWrapper[] reporters = new PacketWrapper[0];

    private ReporterRegistry() {
    }

    static PacketWrapper[] getReporters() {
        return reporters;
    }
}
