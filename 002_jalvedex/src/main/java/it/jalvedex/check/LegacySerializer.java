// The packet library's LegacyComponentSerializerImpl (package-private upstream, not served): only the prefix
// character and the code of a format, which its Cereal copy LegacyStyleBuilder reads.
package it.jalvedex.check;

import it.jalvedex.lpx.lib.kyori.adventure.text.format.NamedTextColor;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextDecoration;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextFormat;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

final class LegacySerializer {
    /** The format that clears colour and decorations. */
    static final TextFormat RESET = new TextFormat() {
    };

    private static final String CODES = "0123456789abcdefklmnor";
    private static final List<TextFormat> FORMATS = Arrays.asList(
            NamedTextColor.BLACK, NamedTextColor.DARK_BLUE, NamedTextColor.DARK_GREEN, NamedTextColor.DARK_AQUA,
            NamedTextColor.DARK_RED, NamedTextColor.DARK_PURPLE, NamedTextColor.GOLD, NamedTextColor.GRAY,
            NamedTextColor.DARK_GRAY, NamedTextColor.BLUE, NamedTextColor.GREEN, NamedTextColor.AQUA,
            NamedTextColor.RED, NamedTextColor.LIGHT_PURPLE, NamedTextColor.YELLOW, NamedTextColor.WHITE,
            TextDecoration.OBFUSCATED, TextDecoration.BOLD, TextDecoration.STRIKETHROUGH, TextDecoration.UNDERLINED,
            TextDecoration.ITALIC, RESET);

    final char prefix;

    LegacySerializer(final char prefix) {
        this.prefix = prefix;
    }

    /** The code written after the prefix for a format, or null when it has none (a colour that is not named). */
    @Nullable String toLegacyCode(final TextFormat format) {
        final int index = FORMATS.indexOf(format);
        return index < 0 ? null : String.valueOf(CODES.charAt(index));
    }
}
