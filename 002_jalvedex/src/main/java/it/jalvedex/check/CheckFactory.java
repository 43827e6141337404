/*
 * Internal factory whose create builds a Viewable from a BossBar, with argument and result both
 * marked not null.
 */
package it.jalvedex.check;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.bossbar.BossBar;

@ApiStatus.Internal
public interface CheckFactory {

    @ApiStatus.Internal
    @NotNull Viewable create(@NotNull final BossBar checkContext);

}
