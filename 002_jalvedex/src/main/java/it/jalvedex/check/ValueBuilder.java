// kyori option's OptionState.Builder (not served): what MapBuilder implements.
package it.jalvedex.check;

import org.jetbrains.annotations.NotNull;

interface ValueBuilder {
    <V> @NotNull ValueBuilder value(@NotNull Option2<V> option, @NotNull V value);

    @NotNull ValueBuilder values(@NotNull OptionState existing);

    @NotNull OptionState build();
}
