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

import net.minecraft.server.v1_16_R3.EnumProtocol;
import net.minecraft.server.v1_16_R3.EnumProtocolDirection;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;

/**
 * Decodes the packets of a player on a 1.16 R3 server: the connection's protocol creates the packet of
 * each id, which then reads itself from this decoder's serializer.
 */
public class DefaultPlayerDecoder extends PacketDecoder {

    // The channel attribute under which the server keeps the connection's current protocol.
    private static final AttributeKey<EnumProtocol> PROTOCOL = AttributeKey.valueOf("protocol");

    public DefaultPlayerDecoder(long seed, LPX api, NMS server, ProtocolPlayer player) {
        super(api, server, player, seed);
    }

    @Override
    public LPXPacketDataSerializer createDataSerialize(ByteBuf buf) {
        return new Serializer(buf);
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

    /**
     * The server's serializer, read by the plugin through its own interface.
     */
    private static final class Serializer extends PacketDataSerializer implements LPXPacketDataSerializer {

        private Serializer(ByteBuf buf) {
            super(buf);
        }

        @Override
        public ByteBuf getByteBuf() {
            return this;
        }

        @Override
        public int getVarInt() {
            return i();
        }

        @Override
        public void readItem() {
            m();
        }

        @Override
        public boolean isValid() {
            return true;
        }
    }
}
