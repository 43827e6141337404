/*
 * Renders a component for a context value; mapContext adapts a renderer to another context type by
 * first converting each context with the mapper.
 */
package it.jalvedex.check;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

public interface RenderContext<C> {
  @NotNull
  Component render(@NotNull final Component component, @NotNull final C context);

  default <T> RenderContext<T> mapContext(final Function<T, C> mapper) {
    return (component, context) -> render(component, mapper.apply(context));
  }
}
