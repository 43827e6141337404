// Stand-in for the Minecraft server's internals (host, 1.15 R1): only what the plugin calls.
package net.minecraft.server.v1_15_R1;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import net.minecraft.network.DelegatingByteBuf;

public class PacketDataSerializer extends DelegatingByteBuf {

    public PacketDataSerializer(ByteBuf buf) {
        super(buf);
    }

    // Reads a VarInt.
    public int i() {
        int value = 0;
        int size = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << (size++ * 7);
            if (size > 5) {
                throw new DecoderException("VarInt too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    // Reads an item stack; the stand-in host has no item registry for this version and reads none.
    public ItemStack m() {
        return null;
    }
}
