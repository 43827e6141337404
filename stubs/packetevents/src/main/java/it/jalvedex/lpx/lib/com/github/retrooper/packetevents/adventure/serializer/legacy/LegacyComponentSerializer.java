// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.com.github.retrooper.packetevents.adventure.serializer.legacy;

import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import it.jalvedex.lpx.lib.kyori.adventure.text.TextComponent;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.NamedTextColor;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.Style;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextColor;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextDecoration;

/**
 * Turns text with legacy formatting codes (a marker character followed by 0-9, a-f for colours,
 * k-o for decorations, r for reset, and x with six digits for an RGB colour) into a component.
 */
public class LegacyComponentSerializer {

    private static final String CODES = "0123456789abcdefklmnor";
    private static final NamedTextColor[] COLORS = {
        NamedTextColor.BLACK, NamedTextColor.DARK_BLUE, NamedTextColor.DARK_GREEN, NamedTextColor.DARK_AQUA,
        NamedTextColor.DARK_RED, NamedTextColor.DARK_PURPLE, NamedTextColor.GOLD, NamedTextColor.GRAY,
        NamedTextColor.DARK_GRAY, NamedTextColor.BLUE, NamedTextColor.GREEN, NamedTextColor.AQUA,
        NamedTextColor.RED, NamedTextColor.LIGHT_PURPLE, NamedTextColor.YELLOW, NamedTextColor.WHITE
    };
    private static final TextDecoration[] DECORATIONS = {
        TextDecoration.OBFUSCATED, TextDecoration.BOLD, TextDecoration.STRIKETHROUGH,
        TextDecoration.UNDERLINED, TextDecoration.ITALIC
    };

    private static final LegacyComponentSerializer AMPERSAND = new LegacyComponentSerializer('&');
    private static final LegacyComponentSerializer SECTION = new LegacyComponentSerializer('\u00a7');

    private final char character;

    protected LegacyComponentSerializer(char character) {
        this.character = character;
    }

    public static LegacyComponentSerializer legacySection() {
        return SECTION;
    }

    public static LegacyComponentSerializer legacyAmpersand() {
        return AMPERSAND;
    }

    public TextComponent deserialize(String input) {
        TextComponent.Builder root = Component.text();
        Style style = Style.empty();
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            if (c != character || i + 1 >= input.length()) {
                text.append(c);
                i++;
                continue;
            }
            char code = Character.toLowerCase(input.charAt(i + 1));
            TextColor hex = code == 'x' ? readHex(input, i + 2) : null;
            int index = CODES.indexOf(code);
            if (hex == null && index < 0) {
                text.append(c);
                i++;
                continue;
            }
            if (text.length() > 0) {
                root.append(Component.text(text.toString(), style));
                text.setLength(0);
            }
            if (hex != null) {
                style = Style.style(hex);
                i += 14;
            } else {
                if (index < 16) {
                    style = Style.style(COLORS[index]);
                } else if (code == 'r') {
                    style = Style.empty();
                } else {
                    style = style.decoration(DECORATIONS[index - 16], true);
                }
                i += 2;
            }
        }
        if (text.length() > 0) {
            root.append(Component.text(text.toString(), style));
        }
        return root.build();
    }

    /** The colour of "x" followed by six marker-digit pairs, or null. */
    private TextColor readHex(String input, int start) {
        if (start + 12 > input.length()) {
            return null;
        }
        StringBuilder hex = new StringBuilder("#");
        for (int i = start; i < start + 12; i += 2) {
            char digit = input.charAt(i + 1);
            if (input.charAt(i) != character || Character.digit(digit, 16) < 0) {
                return null;
            }
            hex.append(digit);
        }
        return TextColor.fromHexString(hex.toString());
    }
}
