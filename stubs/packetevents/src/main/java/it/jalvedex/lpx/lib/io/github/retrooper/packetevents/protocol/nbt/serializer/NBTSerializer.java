// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.serializer;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTByte;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTByteArray;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTDouble;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTInt;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTIntArray;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTNumber;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTLong;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTLongArray;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTShort;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes NBT trees in the binary format: a type byte, the root's name when named, then
 * the payload. A lone end tag stands for "no tag".
 */
public final class NBTSerializer {

    /** Deepest nesting accepted, as the game does. */
    public static final int MAX_DEPTH = 512;

    // The float tag is the plugin's own class (NBTFloat), compiled after this library.
    private static final String FLOAT_TAG_CLASS = "it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTFloat";
    private static volatile Constructor<?> floatTagConstructor;

    private NBTSerializer() {
    }

    public static NBT read(DataInput in, boolean named) throws IOException {
        int typeId = in.readByte();
        if (typeId == 0) {
            return null;
        }
        NBTType<?> type = typeOf(typeId);
        if (named) {
            in.readUTF();
        }
        return readPayload(in, type, 0);
    }

    public static void write(DataOutput out, NBT tag, boolean named) throws IOException {
        if (tag == null) {
            out.writeByte(0);
            return;
        }
        out.writeByte(tag.getType().getId());
        if (named) {
            out.writeUTF("");
        }
        writePayload(out, tag);
    }

    private static NBT newFloatTag(float value) throws IOException {
        try {
            Constructor<?> constructor = floatTagConstructor;
            if (constructor == null) {
                constructor = Class.forName(FLOAT_TAG_CLASS).getConstructor(float.class);
                floatTagConstructor = constructor;
            }
            return (NBT) constructor.newInstance(value);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IOException("Cannot make a float tag", e);
        }
    }

    private static NBTType<?> typeOf(int id) throws IOException {
        NBTType<?> type = NBTType.getById(id);
        if (type == null) {
            throw new IOException("Unknown NBT type " + id);
        }
        return type;
    }

    private static int readLength(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative NBT length " + length);
        }
        return length;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static NBT readPayload(DataInput in, NBTType<?> type, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("NBT is nested deeper than " + MAX_DEPTH);
        }
        switch (type.getId()) {
            case 1:
                return new NBTByte(in.readByte());
            case 2:
                return new NBTShort(in.readShort());
            case 3:
                return new NBTInt(in.readInt());
            case 4:
                return new NBTLong(in.readLong());
            case 5:
                return newFloatTag(in.readFloat());
            case 6:
                return new NBTDouble(in.readDouble());
            case 7: {
                int length = readLength(in);
                byte[] bytes = new byte[Math.min(length, 1024)];
                for (int i = 0; i < length; i++) {
                    if (i == bytes.length) {
                        bytes = Arrays.copyOf(bytes, Math.min(length, bytes.length * 2));
                    }
                    bytes[i] = in.readByte();
                }
                return new NBTByteArray(bytes);
            }
            case 8:
                return new NBTString(in.readUTF());
            case 9: {
                int elementTypeId = in.readByte();
                int length = readLength(in);
                if (elementTypeId == 0) {
                    return new NBTList(NBTType.END);
                }
                NBTType<?> elementType = typeOf(elementTypeId);
                List<NBT> tags = new ArrayList<>(Math.min(length, 1024));
                for (int i = 0; i < length; i++) {
                    tags.add(readPayload(in, elementType, depth + 1));
                }
                return new NBTList(elementType, tags);
            }
            case 10: {
                NBTCompound compound = new NBTCompound();
                while (true) {
                    int childTypeId = in.readByte();
                    if (childTypeId == 0) {
                        return compound;
                    }
                    NBTType<?> childType = typeOf(childTypeId);
                    String name = in.readUTF();
                    compound.setTag(name, readPayload(in, childType, depth + 1));
                }
            }
            case 11: {
                // The array grows as values arrive, so a forged length cannot allocate much
                int length = readLength(in);
                int[] values = new int[Math.min(length, 1024)];
                for (int i = 0; i < length; i++) {
                    if (i == values.length) {
                        values = Arrays.copyOf(values, Math.min(length, values.length * 2));
                    }
                    values[i] = in.readInt();
                }
                return new NBTIntArray(values);
            }
            case 12: {
                int length = readLength(in);
                long[] values = new long[Math.min(length, 1024)];
                for (int i = 0; i < length; i++) {
                    if (i == values.length) {
                        values = Arrays.copyOf(values, Math.min(length, values.length * 2));
                    }
                    values[i] = in.readLong();
                }
                return new NBTLongArray(values);
            }
            default:
                throw new IOException("Unexpected NBT type " + type);
        }
    }

    private static void writePayload(DataOutput out, NBT tag) throws IOException {
        switch (tag.getType().getId()) {
            case 1:
                out.writeByte(((NBTByte) tag).getAsByte());
                break;
            case 2:
                out.writeShort(((NBTShort) tag).getAsShort());
                break;
            case 3:
                out.writeInt(((NBTInt) tag).getAsInt());
                break;
            case 4:
                out.writeLong(((NBTLong) tag).getAsLong());
                break;
            case 5:
                out.writeFloat(((NBTNumber) tag).getAsFloat());
                break;
            case 6:
                out.writeDouble(((NBTDouble) tag).getAsDouble());
                break;
            case 7: {
                byte[] bytes = ((NBTByteArray) tag).getValue();
                out.writeInt(bytes.length);
                out.write(bytes);
                break;
            }
            case 8:
                out.writeUTF(((NBTString) tag).getValue());
                break;
            case 9: {
                NBTList<?> list = (NBTList<?>) tag;
                out.writeByte(list.isEmpty() ? 0 : list.getTagsType().getId());
                out.writeInt(list.size());
                for (NBT element : list.getTags()) {
                    writePayload(out, element);
                }
                break;
            }
            case 10: {
                for (Map.Entry<String, NBT> entry : ((NBTCompound) tag).getTags().entrySet()) {
                    out.writeByte(entry.getValue().getType().getId());
                    out.writeUTF(entry.getKey());
                    writePayload(out, entry.getValue());
                }
                out.writeByte(0);
                break;
            }
            case 11: {
                int[] values = ((NBTIntArray) tag).getValue();
                out.writeInt(values.length);
                for (int value : values) {
                    out.writeInt(value);
                }
                break;
            }
            case 12: {
                long[] values = ((NBTLongArray) tag).getValue();
                out.writeInt(values.length);
                for (long value : values) {
                    out.writeLong(value);
                }
                break;
            }
            default:
                throw new IOException("Cannot write NBT type " + tag.getType());
        }
    }
}
