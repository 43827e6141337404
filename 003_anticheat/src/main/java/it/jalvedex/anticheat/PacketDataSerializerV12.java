/*
 * Wraps a Netty ByteBuf in the server's packet serializer and exposes it through the plugin's
 * serializer interface. getVarInt and readItem delegate to the native j() and o(), and isValid
 * always returns true.
 */
package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.api.protocol.LPXPacketDataSerializer;

import net.minecraft.network.PacketDataSerializer;

public class PacketDataSerializerV12 extends PacketDataSerializer implements LPXPacketDataSerializer {

    public PacketDataSerializerV12(ByteBuf buf) {
        super(buf);
    }

    @Override
    public ByteBuf getByteBuf() {
        // The serializer is itself a ByteBuf, so it returns itself.
        return this;
    }

    @Override
    public int getVarInt() {
        return super.j();
    }

    @Override
    public void readItem() {
        super.o();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public int compareTo(ByteBuf o) {
        return super.compareTo(o);
    }
}
