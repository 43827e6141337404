// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

/** A packet received from a client in the play state. */
public class PacketPlayReceiveEvent extends PacketReceiveEvent {

    public PacketPlayReceiveEvent(User user, Object player, PacketTypeCommon packetType, Object byteBuf) {
        super(user, player, packetType, byteBuf);
    }
}
