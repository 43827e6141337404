package it.jalvedex.check;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * A functional interface for components that can apply style.
 * Is able to build a component.
 */
@FunctionalInterface
public interface StyleApplier extends ComponentBuildable {

    /**
     * Applies a style to the component which is being built.
     *
     * @param style The style to apply.
     */
    @Contract(mutates = "param")
    void styleApply(final @NotNull Style style);

    @Override
    default void componentBuilderApply(final @NotNull ComponentBuilder2<?, ?> componentBuilder2) {
        componentBuilder2.style(this::styleApply);
    }

}
