/*
 * Describes a typed option with an id, a value class and a nullable default. Both factories build
 * options through SimpleOption.option, passing Boolean.class or the given enum class as the value
 * type.
 */
package it.jalvedex.check;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.NonExtendable
public interface Option2<V> {

    static Option2<Boolean> booleanOption(final String id, final boolean defaultValue) {
        return SimpleOption.option(id, Boolean.class, defaultValue);
    }

    static <E extends Enum<E>> Option2<E> enumOption(final String id, final Class<E> type, final E defaultValue) {
        return SimpleOption.option(id, type, defaultValue);
    }

    @NotNull String id();

    @NotNull Class<V> type();

    /**
     * May be null, as the annotation allows; booleanOption passes a primitive default, so it is
     * boxed and never null.
     */
    @Nullable V defaultValue();

}
