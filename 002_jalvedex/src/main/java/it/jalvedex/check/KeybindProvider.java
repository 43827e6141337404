/*
 * Contract for objects that expose a keybind string, which must never be null.
 */
package it.jalvedex.check;

import org.jetbrains.annotations.NotNull;

public interface KeybindProvider {
    @NotNull String asKeybind();
}
