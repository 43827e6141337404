package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.LPXPacketDataSerializer;
import it.jalvedex.lpx.api.server.NMS;

import protocolsupport.api.ProtocolSupportAPI;
import protocolsupport.api.ProtocolVersion;
import protocolsupport.utils.netty.WrappingBuffer;

/**
 * Decodes the packets of a player on a 1.8 R3 server running ProtocolSupport as DecoderV8 does, but each
 * packet reads itself from ProtocolSupport's serializer for the player's client version, which passes every
 * item's NBT to the player's checks.
 */
public class ClientDecoder extends DecoderV8 {

    public ClientDecoder(LPX api, NMS server, ProtocolPlayer player, boolean is17) {
        super(api, (byte) 0, server, player, 0L);
    }

    @Override
    public LPXPacketDataSerializer createDataSerialize(ByteBuf buf) {
        ProtocolVersion version = player.getPlayer().map(ProtocolSupportAPI::getProtocolVersion).orElse(ProtocolVersion.UNKNOWN);
        return new LegacyPacketDataSerializer(new WrappingBuffer(buf), version, player);
    }
}
