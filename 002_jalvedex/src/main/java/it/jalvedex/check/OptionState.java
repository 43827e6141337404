// kyori option's OptionState (not served), over the Option copy Option2: what Options, ImmutableMap and MapBuilder use.
package it.jalvedex.check;

import org.jetbrains.annotations.NotNull;

interface OptionState {
    boolean has(@NotNull Option2<?> option);

    <V> V value(@NotNull Option2<V> option);

    static @NotNull ValueBuilder optionState() {
        return new MapBuilder();
    }

    static @NotNull VersionBuilder versionedOptionState() {
        return new VersionedStateBuilder();
    }
}
