/*
 * Immutable carrier for an optional text color, an optional text decoration and an on/off flag,
 * whose fields are read directly by code in the same package.
 */
package it.jalvedex.check;

import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextColor;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextDecoration;

public class ResultHolder {

    @Nullable
    final TextColor owner;

    @Nullable
    final TextDecoration target;

    final boolean active;

    ResultHolder(final @Nullable TextColor owner, final @Nullable TextDecoration target, final boolean active) {
        this.owner = owner;
        this.target = target;
        this.active = active;
    }
}
