package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.LPXPacketDataSerializer;
import it.jalvedex.lpx.api.server.NMS;

import java.io.IOException;
import java.util.List;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.network.protocol.Packet;

/**
 * Decodes the packets of a player on a 1.19 R1 server: the connection's protocol reads the packet of
 * each id from this decoder's serializer.
 */
public class PlayerDecoderR1 extends PacketDecoder {

    // The channel attribute under which the server keeps the connection's current protocol.
    private static final AttributeKey<EnumProtocol> PROTOCOL = AttributeKey.valueOf("protocol");

    public PlayerDecoderR1(LPX api, NMS server, long seed, ProtocolPlayer player) {
        super(api, server, player, seed);
    }

    @Override
    public LPXPacketDataSerializer createDataSerialize(ByteBuf buf) {
        return new ReflectivePacketSerializer(buf);
    }

    @Override
    public Object executeDecode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out, LPXPacketDataSerializer serializer,
                                int packetId) throws Exception {
        Packet<?> packet = ctx.channel().attr(PROTOCOL).get().a(EnumProtocolDirection.a, packetId, (PacketDataSerializer) serializer);
        if (packet == null) {
            throw new IOException("Bad packet id " + packetId);
        }
        return packet;
    }
}
