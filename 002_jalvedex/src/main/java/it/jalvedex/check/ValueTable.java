// Adventure's DecorationMap (package-private in the served jar): only what ValueCollection reads.
package it.jalvedex.check;

import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextDecoration;

final class ValueTable {
    static final TextDecoration[] KEYS = TextDecoration.values();
    static final int SIZE = KEYS.length;
    static final TextDecoration.State[] VALUES = new TextDecoration.State[0];

    private final TextDecoration.State[] states;

    ValueTable(TextDecoration.State[] states) {
        this.states = states;
    }

    TextDecoration.State get(TextDecoration decoration) {
        return this.states[decoration.ordinal()];
    }
}
