// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.handler.codec.DecoderException;
import java.io.IOException;
import net.minecraft.network.DelegatingByteBuf;

public class PacketDataSerializer extends DelegatingByteBuf {

    public PacketDataSerializer(ByteBuf buf) {
        super(buf);
    }

    // Reads a VarInt.
    public int e() {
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

    // Reads an NBT compound; a leading end tag (0) means none.
    public NBTTagCompound h() throws IOException {
        int start = readerIndex();
        if (readByte() == 0) {
            return null;
        }
        readerIndex(start);
        return NBTTagCompound.read(new ByteBufInputStream(this));
    }

    // Reads an item stack: short id (negative for none), byte count, short damage, NBT compound.
    public ItemStack i() throws IOException {
        short id = readShort();
        if (id < 0) {
            return null;
        }
        byte count = readByte();
        short damage = readShort();
        ItemStack stack = new ItemStack(Item.getById(id), count, damage);
        stack.setTag(h());
        return stack;
    }
}
