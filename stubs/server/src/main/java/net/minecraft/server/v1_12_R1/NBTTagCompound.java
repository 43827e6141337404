// Stand-in for the Minecraft server's internals (host, 1.12 R1): only what the plugin calls.
// A compound holds its tags by name: nested compounds as NBTTagCompound, lists as List, other tags as their
// plain Java value (Byte, Short, Integer, Long, Float, Double, byte[], String, int[], long[]).
package net.minecraft.server.v1_12_R1;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NBTTagCompound {

    private final Map<String, Object> tags = new LinkedHashMap<>();

    public Set<String> c() {
        return tags.keySet();
    }

    public Object get(String key) {
        return tags.get(key);
    }

    public void set(String key, Object value) {
        tags.put(key, value);
    }

    // Reads a named root compound in the NBT binary format.
    static NBTTagCompound read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != 10) {
            throw new IOException("Root tag must be a compound, got type " + type);
        }
        in.readUTF();
        return readCompound(in);
    }

    private static NBTTagCompound readCompound(DataInput in) throws IOException {
        NBTTagCompound compound = new NBTTagCompound();
        byte type;
        while ((type = in.readByte()) != 0) {
            String name = in.readUTF();
            compound.set(name, readTag(in, type));
        }
        return compound;
    }

    private static Object readTag(DataInput in, int type) throws IOException {
        switch (type) {
            case 1:
                return in.readByte();
            case 2:
                return in.readShort();
            case 3:
                return in.readInt();
            case 4:
                return in.readLong();
            case 5:
                return in.readFloat();
            case 6:
                return in.readDouble();
            case 7: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            }
            case 8:
                return in.readUTF();
            case 9: {
                byte elementType = in.readByte();
                int size = in.readInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    list.add(readTag(in, elementType));
                }
                return list;
            }
            case 10:
                return readCompound(in);
            case 11: {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                return ints;
            }
            case 12: {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = in.readLong();
                }
                return longs;
            }
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
