// kyori option's OptionState.Versioned (not served): the option states of each data version, as Options keeps them.
package it.jalvedex.check;

import org.jetbrains.annotations.NotNull;

interface VersionedOptionState {
    /** The state at a version: the values of every version up to it, later ones winning. */
    @NotNull OptionState at(int version);
}
