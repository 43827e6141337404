/*
 * Builder bound to a Tag2 subtype whose build produces a Result.
 */
package it.jalvedex.check;

import org.jetbrains.annotations.NotNull;

public interface TypedBuilder<T extends Tag2> extends BuilderBase<TypedBuilder<T>, T> {

    @NotNull
    Result build();
}
