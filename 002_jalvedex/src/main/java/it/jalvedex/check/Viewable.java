/*
 * Internal BossBar implementation contract. get delegates to BossBarImplementation.get to fetch a
 * bar's implementation of the requested type, and viewers returns an empty list unless an
 * implementation overrides it.
 */
package it.jalvedex.check;

import java.util.Collections;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.bossbar.BossBar;
import it.jalvedex.lpx.lib.kyori.adventure.bossbar.BossBarImplementation;
import it.jalvedex.lpx.lib.kyori.adventure.bossbar.BossBarViewer;

@ApiStatus.Internal
public interface Viewable extends BossBarImplementation {

    @ApiStatus.Internal
    static <I extends Viewable> @NotNull I get(
            final @NotNull BossBar context,
            final @NotNull Class<I> type) {
        return BossBarImplementation.get(context, type);
    }

    @ApiStatus.Internal
    default @NotNull Iterable<? extends BossBarViewer> viewers() { return Collections.emptyList(); }
}
