/*
 * Deprecated builder contract whose build method is declared pure and must return a new, non-null
 * result on each call.
 */
package it.jalvedex.check;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.builder.AbstractBuilder;

@Deprecated
public interface Builder2<R> extends AbstractBuilder<R> {

    @Override
    @Contract(value = "-> new", pure = true)
    @NotNull R build();
}
