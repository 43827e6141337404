package it.jalvedex.check;

import java.util.Collections;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Internal
public interface Viewable {

    @ApiStatus.Internal
    static <I extends Viewable> @NotNull I get(
            final @NotNull CheckContext context,
            final @NotNull Class<I> type) {
        return Registry.get(context, type);
    }

    @ApiStatus.Internal
    default @NotNull Iterable<? extends Viewer> viewers() { return Collections.emptyList(); }
}
