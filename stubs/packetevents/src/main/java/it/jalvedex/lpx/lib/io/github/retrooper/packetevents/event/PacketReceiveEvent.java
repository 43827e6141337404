// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

/** A packet received from a client. */
public class PacketReceiveEvent extends ProtocolPacketEvent {

    /** See {@link ProtocolPacketEvent#ProtocolPacketEvent(User, Object, PacketTypeCommon, Object)}. */
    public PacketReceiveEvent(User user, Object player, PacketTypeCommon packetType, Object byteBuf) {
        super(user, player, packetType, byteBuf);
    }

    @Override
    public void call(PacketListenerCommon listener) {
        listener.onPacketReceive(this);
    }
}
