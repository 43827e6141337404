// Adventure's HoverEvent.Action.Renderer (package-private in the served jar), over the ComponentRenderer
// copy RenderContext: only what PassthroughRenderer implements.
package it.jalvedex.check;

import org.jetbrains.annotations.NotNull;

interface Renderer<V> {
    <C> @NotNull V render(@NotNull RenderContext<C> renderer, @NotNull C context, @NotNull V value);
}
