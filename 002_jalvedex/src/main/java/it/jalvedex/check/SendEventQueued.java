/*
 * Wraps an outgoing packet as a send event typed as a login-phase server packet. Its clone
 * rebuilds the event from the source's id, type, version, channel, user and player, over a
 * retained duplicate of the buffer.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.exception.PacketProcessException;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;

public class SendEventQueued extends PacketSendEvent {
    public SendEventQueued(Object channel, User connection, Object byteBuf, Object encoder, boolean sent) throws PacketProcessException {
        super(channel, connection, byteBuf, encoder, sent);
    }

    /**
     * Protected; clone calls it with fields copied from an existing event instead of a fresh
     * buffer read.
     */
    protected SendEventQueued(int id, PacketTypeCommon packetType, ServerVersion serverVersion, Object channel, User connection, Object player, Object byteBuf) throws PacketProcessException {
        super(id, packetType, serverVersion, channel, connection, player, byteBuf);
    }

    @Override
    public SendEventQueued clone() {
        try {
            // A retained duplicate shares the bytes but takes its own reference, so releasing the
            // clone does not free the original's buffer.
            Object retainedDuplicate = ByteBufHelper.retainedDuplicate(this.getByteBuf());
            return new SendEventQueued(getPacketId(), this.getPacketType(), this.getServerVersion(), this.getChannel(), getUser(), this.getPlayer(), retainedDuplicate);
        } catch (PacketProcessException e) {
            e.printStackTrace();
        }
        // Only reached if the constructor throws; callers must check for null.
        return null;
    }

    @Override
    public PacketType.Login.Server getPacketType() {
        // Narrowing cast: an event of any other type throws ClassCastException here.
        return (PacketType.Login.Server) super.getPacketType();
    }
}
