package it.jalvedex.check;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Internal
public interface CheckFactory {

    @ApiStatus.Internal
    @NotNull Viewable create(@NotNull final CheckContext checkContext);

}
