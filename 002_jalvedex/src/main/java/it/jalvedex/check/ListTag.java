// The packet library's list tag (NBTList) in the NBT copy over Tag: tags of one type, only what TagCodecs calls.
package it.jalvedex.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListTag<T extends Tag> extends Tag {

    private final NBTType<? extends T> type;
    private final List<T> tags;

    public ListTag(NBTType<? extends T> type, int size) {
        this.type = type;
        this.tags = new ArrayList<>(Math.min(size, 1024));
    }

    @Override
    public NBTType<ListTag> getType() {
        return NBTType.LIST;
    }

    public NBTType<? extends T> getTagsType() {
        return type;
    }

    public int size() {
        return tags.size();
    }

    public List<T> getTags() {
        return Collections.unmodifiableList(tags);
    }

    public void addTag(T tag) {
        tags.add(tag);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ListTag && type.equals(((ListTag<?>) obj).type) && tags.equals(((ListTag<?>) obj).tags);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + tags.hashCode();
    }

    @Override
    @SuppressWarnings("unchecked")
    public ListTag<T> copy() {
        ListTag<T> copy = new ListTag<>(type, tags.size());
        for (T tag : tags) {
            copy.addTag((T) tag.copy());
        }
        return copy;
    }
}
