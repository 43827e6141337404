// kyori option's versioned state builder (not served): what OptionState.versionedOptionState() hands to Options.
package it.jalvedex.check;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

final class VersionedStateBuilder implements VersionBuilder {
    private final TreeMap<Integer, OptionState> states = new TreeMap<>();

    @Override
    public @NotNull VersionBuilder version(final int version, final @NotNull Consumer<ValueBuilder> consumer) {
        final ValueBuilder builder = OptionState.optionState();
        consumer.accept(builder);
        this.states.put(version, builder.build());
        return this;
    }

    @Override
    public @NotNull VersionedOptionState build() {
        final TreeMap<Integer, OptionState> states = new TreeMap<>(this.states);
        return version -> {
            final ValueBuilder merged = OptionState.optionState();
            for (final Map.Entry<Integer, OptionState> entry : states.headMap(version, true).entrySet()) {
                merged.values(entry.getValue());
            }
            return merged.build();
        };
    }
}
