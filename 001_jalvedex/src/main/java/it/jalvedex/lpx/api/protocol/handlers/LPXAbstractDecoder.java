package it.jalvedex.lpx.api.protocol.handlers;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import it.jalvedex.lpx.api.protocol.LPXPacketDataSerializer;

import java.util.List;

/**
 * The decoder that a player's connection gets: it decodes server packets and checks them.
 */
public interface LPXAbstractDecoder {
    void setReplaced(boolean replaced);

    LPXPacketDataSerializer createDataSerialize(ByteBuf buf);

    Object executeDecode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out, LPXPacketDataSerializer serializer,
                         int packetId) throws Exception;
}
