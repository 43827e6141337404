package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.LPXPacketDataSerializer;
import it.jalvedex.lpx.api.server.NMS;

/**
 * Decodes the packets of a player on a 1.19 R2 server as DecoderV18 does, through the reflective serializer.
 */
public class DecoderV19 extends DecoderV18 {

    public DecoderV19(LPX api, int keyHigh, short keyMiddle, NMS server, short keyLow, ProtocolPlayer player) {
        super(api, server, (short) 0, (long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48, player);
    }

    @Override
    public LPXPacketDataSerializer createDataSerialize(ByteBuf buf) {
        return new ReflectivePacketSerializer(buf);
    }
}
