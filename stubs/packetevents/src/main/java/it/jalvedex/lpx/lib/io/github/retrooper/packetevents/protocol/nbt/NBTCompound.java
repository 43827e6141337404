// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.codec.NbtDecoder;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.codec.NbtEncoder;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A compound NBT tag: named tags.
 */
public class NBTCompound extends NBT {

    protected final Map<String, NBT> tags = new LinkedHashMap<>();

    @Override
    public NBTType<NBTCompound> getType() {
        return NBTType.COMPOUND;
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Map<String, NBT> getTags() {
        return tags;
    }

    public NBT getTagOrNull(String key) {
        return tags.get(key);
    }

    public NBT getTagOrThrow(String key) {
        NBT tag = tags.get(key);
        if (tag == null) {
            throw new IllegalStateException("NBT tag " + key + " is missing");
        }
        return tag;
    }

    public void setTag(String key, NBT tag) {
        if (tag == null) {
            tags.remove(key);
        } else {
            tags.put(key, tag);
        }
    }

    public NBT removeTag(String key) {
        return tags.remove(key);
    }

    public NBTCompound getCompoundTagOrNull(String key) {
        NBT tag = tags.get(key);
        return tag instanceof NBTCompound ? (NBTCompound) tag : null;
    }

    public NBTNumber getNumberTagOrNull(String key) {
        NBT tag = tags.get(key);
        return tag instanceof NBTNumber ? (NBTNumber) tag : null;
    }

    public NBTNumber getNumberTagOrThrow(String key) {
        NBT tag = getTagOrThrow(key);
        if (!(tag instanceof NBTNumber)) {
            throw new IllegalStateException("NBT tag " + key + " is not a number: " + tag);
        }
        return (NBTNumber) tag;
    }

    public Number getNumberTagValueOrDefault(String key, Number defaultValue) {
        NBTNumber tag = getNumberTagOrNull(key);
        return tag == null ? defaultValue : tag.getAsNumber();
    }

    /** A number tag read as a flag: true when present and not zero. */
    public boolean getBoolean(String key) {
        NBTNumber tag = getNumberTagOrNull(key);
        return tag != null && tag.getAsInt() != 0;
    }

    public String getStringTagValueOrNull(String key) {
        NBT tag = tags.get(key);
        return tag instanceof NBTString ? ((NBTString) tag).getValue() : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends NBT> NBTList<T> getTagListOfTypeOrNull(String key, NBTType<T> type) {
        NBT tag = tags.get(key);
        if (tag instanceof NBTList && ((NBTList<?>) tag).getTagsType() == type) {
            return (NBTList<T>) tag;
        }
        return null;
    }

    public NBTList<NBTString> getStringListTagOrNull(String key) {
        return getTagListOfTypeOrNull(key, NBTType.STRING);
    }

    public NBTList<NBTCompound> getCompoundListTagOrNull(String key) {
        return getTagListOfTypeOrNull(key, NBTType.COMPOUND);
    }

    public <T> T getOrNull(String key, NbtDecoder<T> decoder, PacketWrapper<?> wrapper) {
        NBT tag = tags.get(key);
        return tag == null ? null : decoder.decode(tag, wrapper);
    }

    public <T> T getOrThrow(String key, NbtDecoder<T> decoder, PacketWrapper<?> wrapper) {
        return decoder.decode(getTagOrThrow(key), wrapper);
    }

    public <T> void set(String key, T value, NbtEncoder<T> encoder, PacketWrapper<?> wrapper) {
        setTag(key, encoder.encode(wrapper, value));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return tags.equals(((NBTCompound) obj).tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public NBTCompound copy() {
        NBTCompound copied = new NBTCompound();
        for (Map.Entry<String, NBT> entry : tags.entrySet()) {
            copied.tags.put(entry.getKey(), entry.getValue().copy());
        }
        return copied;
    }

    @Override
    public String toString() {
        return "Compound(" + tags + ")";
    }
}
