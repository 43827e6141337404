// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;

/** Common view of every packet type constant. */
public interface PacketTypeCommon {

    String getName();

    /** The packet's id on the wire for the given client version; -1 when not known. */
    default int getId(ClientVersion version) {
        return -1;
    }
}
