// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

/** A packet received from a client. */
public class PacketReceiveEvent extends ProtocolPacketEvent {

    /** See {@link ProtocolPacketEvent#ProtocolPacketEvent(User, Object, PacketTypeCommon, Object)}. */
    public PacketReceiveEvent(User user, Object player, PacketTypeCommon packetType, Object byteBuf) {
        super(user, player, packetType, byteBuf);
    }

    /** A packet read from a channel; see {@link ProtocolPacketEvent#ProtocolPacketEvent(boolean, Object, User, Object, Object, boolean)}. */
    public PacketReceiveEvent(Object channel, User user, Object player, Object byteBuf, boolean autoProtocolTranslation) {
        super(true, channel, user, player, byteBuf, autoProtocolTranslation);
    }

    /** A copy of an event whose packet id and type are already known. */
    protected PacketReceiveEvent(int packetId, PacketTypeCommon packetType, ServerVersion serverVersion, Object channel,
                                 User user, Object player, Object byteBuf) {
        super(packetId, packetType, serverVersion, channel, user, player, byteBuf);
    }

    @Override
    public void call(PacketListenerCommon listener) {
        listener.onPacketReceive(this);
    }
}
