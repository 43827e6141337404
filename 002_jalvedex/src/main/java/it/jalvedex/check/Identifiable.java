/*
 * Packet type whose id ignores the client version: the versioned lookup simply delegates to
 * getId().
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;

public interface Identifiable extends PacketTypeCommon {

    int getId();

    @Override
    default int getId(ClientVersion version) {
        return getId();
    }
}
