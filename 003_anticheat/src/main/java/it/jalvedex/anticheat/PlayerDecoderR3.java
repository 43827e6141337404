package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.LPXPacketDataSerializer;
import it.jalvedex.lpx.api.server.NMS;

/**
 * Decodes the packets of a player on a 1.19 R3 server as DecoderV18 does, through the reflective serializer.
 */
public class PlayerDecoderR3 extends DecoderV18 {

    public PlayerDecoderR3(LPX api, long seed, NMS server, ProtocolPlayer player) {
        super(api, server, (short) 0, seed, player);
    }

    @Override
    public LPXPacketDataSerializer createDataSerialize(ByteBuf buf) {
        return new ReflectivePacketSerializer(buf);
    }
}
