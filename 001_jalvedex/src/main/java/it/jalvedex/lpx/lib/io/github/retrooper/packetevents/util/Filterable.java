/*
 * Pairs a raw value with an optional filtered variant and moves both through a packet wrapper.
 * read takes the raw value with the given reader and then an optional filtered one. write emits
 * them in that same order, so each method mirrors the other's wire layout. A null filtered value
 * means there is no filtered variant.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class Filterable<T> {
    private T raw;
    @Nullable
    private T filtered;
    

    public Filterable(T raw) {
        // Leaves filtered null, which means no filtered variant.
        this(raw, (T) null);
    }

    public Filterable(T raw, java.util.Optional<T> filtered) {
        // An empty Optional becomes null, so both ways of saying "absent" produce equal objects.
        this(raw, filtered.orElse(null));
    }

    public Filterable(T raw, @Nullable T filtered) {
        this.raw = raw;
        this.filtered = filtered;
    }

    public static <T> Filterable<T> read(PacketWrapper<?> wrapper, PacketWrapper.Reader<T> reader) {
        T raw = reader.apply(wrapper);
        // The raw value must come before the optional filtered one to match write; reordering only
        // one of the two methods breaks the round trip.
        T filtered = wrapper.readOptional(reader);
        return new Filterable<>(raw, filtered);
    }

    public static <T> void write(PacketWrapper<?> wrapper, Filterable<T> filterable, PacketWrapper.Writer<T> writer) {
        writer.accept(wrapper,  filterable.raw);
        wrapper.writeOptional(filterable.filtered, writer);
    }

    public T getRaw() {
        return raw;
    }

    public void setRaw(T raw) {
        this.raw = raw;
    }

    @Nullable
    public T getFiltered() {
        return filtered;
    }

    public void setFiltered(@Nullable T filtered) {
        this.filtered = filtered;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        
        if (!(object instanceof Filterable)) return false;

        Filterable<?> that = (Filterable<?>) object;

        // equals expects raw to be non-null, while filtered may be null on either side.
        if (!raw.equals(that.raw)) return false;

        return Objects.equals(filtered, that.filtered);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(raw, filtered);
    }
    
}
