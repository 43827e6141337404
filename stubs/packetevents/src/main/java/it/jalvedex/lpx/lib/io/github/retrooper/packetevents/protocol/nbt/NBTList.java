// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list NBT tag: tags of one type.
 */
public class NBTList<T extends NBT> extends NBT {

    protected final NBTType<T> type;
    protected final List<T> tags;

    public NBTList(NBTType<T> type) {
        this(type, new ArrayList<>());
    }

    public NBTList(NBTType<T> type, List<T> tags) {
        this.type = type;
        this.tags = tags;
    }

    @Override
    public NBTType<NBTList> getType() {
        return NBTType.LIST;
    }

    public NBTType<T> getTagsType() {
        return type;
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public List<T> getTags() {
        return Collections.unmodifiableList(tags);
    }

    public T getTag(int index) {
        return tags.get(index);
    }

    public void addTag(T tag) {
        tags.add(tag);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        NBTList<?> other = (NBTList<?>) obj;
        return type == other.type && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + tags.hashCode();
    }

    @Override
    @SuppressWarnings("unchecked")
    public NBTList<T> copy() {
        List<T> copied = new ArrayList<>(tags.size());
        for (T tag : tags) {
            copied.add((T) tag.copy());
        }
        return new NBTList<>(type, copied);
    }

    @Override
    public String toString() {
        return "List(" + tags + ")";
    }
}
