package it.jalvedex.check;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@Deprecated
public interface Builder2<R> extends Builder<R> {

    @Override
    @Contract(value = "-> new", pure = true)
    @NotNull R build();
}
