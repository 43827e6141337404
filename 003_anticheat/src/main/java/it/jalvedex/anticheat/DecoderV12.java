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

import net.minecraft.server.v1_12_R1.EnumProtocol;
import net.minecraft.server.v1_12_R1.EnumProtocolDirection;
import net.minecraft.server.v1_12_R1.Packet;
import net.minecraft.server.v1_12_R1.PacketDataSerializer;

/**
 * Decodes the packets of a player on a 1.12 R1 server: the connection's protocol creates the packet of
 * each id, which then reads itself from a serializer that passes every item's NBT to the player's checks.
 */
public class DecoderV12 extends PacketDecoder {

    // The channel attribute under which the server keeps the connection's current protocol.
    private static final AttributeKey<EnumProtocol> PROTOCOL = AttributeKey.valueOf("protocol");

    public DecoderV12(int keyHigh, LPX api, NMS server, ProtocolPlayer player, int keyMiddle, short keyLow) {
        super(api, server, player, (long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48);
    }

    @Override
    public LPXPacketDataSerializer createDataSerialize(ByteBuf buf) {
        return new ItemPacketDataSerializer(buf, player);
    }

    @Override
    public Object executeDecode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out, LPXPacketDataSerializer serializer,
                                int packetId) throws Exception {
        Packet<?> packet = ctx.channel().attr(PROTOCOL).get().a(EnumProtocolDirection.SERVERBOUND, packetId);
        if (packet == null) {
            throw new IOException("Bad packet id " + packetId);
        }
        packet.a((PacketDataSerializer) serializer);
        return packet;
    }
}
