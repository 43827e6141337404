// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.handler.codec.DecoderException;
import java.io.IOException;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.item.ItemStack;

public class PacketDataSerializer extends DelegatingByteBuf {

    public PacketDataSerializer(ByteBuf buf) {
        super(buf);
    }

    // Reads a VarInt (named j() or k() depending on the version; the plugin calls k() by reflection).
    public int j() {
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

    public int k() {
        return j();
    }

    // Reads an item stack: boolean present, VarInt item id, byte count, NBT compound (a leading end tag means
    // none). An absent stack is read as an empty one (count 0).
    public ItemStack o() {
        if (!readBoolean()) {
            return new ItemStack(0, 0, null);
        }
        int id = j();
        byte count = readByte();
        NBTTagCompound tag = null;
        int start = readerIndex();
        if (readByte() != 0) {
            readerIndex(start);
            try {
                tag = NBTTagCompound.read(new ByteBufInputStream(this));
            } catch (IOException e) {
                throw new DecoderException(e);
            }
        }
        return new ItemStack(id, count, tag);
    }
}
