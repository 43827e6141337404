// The packet library's compound tag (NBTCompound) in the NBT copy over Tag: named tags, only what TagCodecs calls.
package it.jalvedex.check;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag extends Tag {

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public NBTType<CompoundTag> getType() {
        return NBTType.COMPOUND;
    }

    public Map<String, Tag> getTags() {
        return Collections.unmodifiableMap(tags);
    }

    public void setTag(String name, Tag tag) {
        tags.put(name, tag);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CompoundTag && tags.equals(((CompoundTag) obj).tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((name, tag) -> copy.setTag(name, tag.copy()));
        return copy;
    }
}
