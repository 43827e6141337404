package it.jalvedex.check;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.text.ComponentBuilder;
import it.jalvedex.lpx.lib.kyori.adventure.text.ComponentBuilderApplicable;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.Style;

/**
 * A functional interface for components that can apply style.
 * Is able to build a component.
 */
@FunctionalInterface
public interface StyleApplier extends ComponentBuilderApplicable {

    /**
     * Applies a style to the component which is being built.
     *
     * @param style The style to apply.
     */
    @Contract(mutates = "param")
    void styleApply(final @NotNull Style.Builder style);

    @Override
    default void componentBuilderApply(final @NotNull ComponentBuilder<?, ?> componentBuilder2) {
        componentBuilder2.style(this::styleApply);
    }

}
