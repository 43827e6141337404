// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt;

import java.util.Objects;

/**
 * A string NBT tag.
 */
public class NBTString extends NBT {

    protected String value;

    public NBTString(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    @Override
    public NBTType<NBTString> getType() {
        return NBTType.STRING;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return value.equals(((NBTString) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public NBTString copy() {
        return new NBTString(value);
    }

    @Override
    public String toString() {
        return "String(" + value + ")";
    }
}
