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

import net.minecraft.server.v1_8_R3.EnumProtocol;
import net.minecraft.server.v1_8_R3.EnumProtocolDirection;
import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketDataSerializer;

import protocolsupport.api.ProtocolSupportAPI;
import protocolsupport.api.ProtocolVersion;
import protocolsupport.utils.netty.WrappingBuffer;

/**
 * Decodes the packets of a player on a 1.8 R3 server running ProtocolSupport: the connection's protocol
 * creates the packet of each id, which then reads itself from ProtocolSupport's serializer for the
 * player's client version, passing every item's NBT to the player's checks.
 */
public class ClientDecoder extends PacketDecoder {

    // The channel attribute under which the server keeps the connection's current protocol.
    private static final AttributeKey<EnumProtocol> PROTOCOL = AttributeKey.valueOf("protocol");

    public ClientDecoder(LPX api, NMS server, ProtocolPlayer player, boolean is17) {
        super(api, server, player, 0L);
    }

    @Override
    public LPXPacketDataSerializer createDataSerialize(ByteBuf buf) {
        ProtocolVersion version = player.getPlayer().map(ProtocolSupportAPI::getProtocolVersion).orElse(ProtocolVersion.UNKNOWN);
        return new LegacyPacketDataSerializer(new WrappingBuffer(buf), version, player);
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
