/*
 * Renders by returning the given text unchanged, ignoring the render context and the target.
 */
package it.jalvedex.check;

import org.jetbrains.annotations.NotNull;

class PassthroughRenderer implements Renderer<String> {

    @Override
    @NotNull
    public <C> String render(@NotNull final RenderContext<C> context, @NotNull final C target, @NotNull final String text) {
        return text;
    }

}
