// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util;

import it.jalvedex.lpx.lib.kyori.adventure.text.format.NamedTextColor;

/** Legacy section-sign colour codes for the named text colours. */
public final class ColorUtil {

    private static final NamedTextColor[] BY_CODE = {
            NamedTextColor.BLACK, NamedTextColor.DARK_BLUE, NamedTextColor.DARK_GREEN, NamedTextColor.DARK_AQUA,
            NamedTextColor.DARK_RED, NamedTextColor.DARK_PURPLE, NamedTextColor.GOLD, NamedTextColor.GRAY,
            NamedTextColor.DARK_GRAY, NamedTextColor.BLUE, NamedTextColor.GREEN, NamedTextColor.AQUA,
            NamedTextColor.RED, NamedTextColor.LIGHT_PURPLE, NamedTextColor.YELLOW, NamedTextColor.WHITE
    };

    private ColorUtil() {
    }

    /** The code that sets the colour in legacy text, for example "\u00a7c" for red. */
    public static String toString(NamedTextColor color) {
        for (int i = 0; i < BY_CODE.length; i++) {
            if (BY_CODE[i] == color) {
                return "\u00a7" + Character.forDigit(i, 16);
            }
        }
        throw new IllegalArgumentException("Not a named colour: " + color);
    }
}
