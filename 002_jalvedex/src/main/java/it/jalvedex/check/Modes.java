// The legacy serializer's table of codes and formats (the library's CharacterAndFormatSet), stood nowhere.
package it.jalvedex.check;

import it.jalvedex.lpx.lib.kyori.adventure.text.format.NamedTextColor;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextDecoration;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextFormat;
import java.util.Arrays;
import java.util.List;

final class Modes {
    /** The colours 0-f, the decorations k-o and reset r. */
    static final Modes DEFAULT = new Modes("0123456789abcdefklmnor", Arrays.asList(
            NamedTextColor.BLACK, NamedTextColor.DARK_BLUE, NamedTextColor.DARK_GREEN, NamedTextColor.DARK_AQUA,
            NamedTextColor.DARK_RED, NamedTextColor.DARK_PURPLE, NamedTextColor.GOLD, NamedTextColor.GRAY,
            NamedTextColor.DARK_GRAY, NamedTextColor.BLUE, NamedTextColor.GREEN, NamedTextColor.AQUA,
            NamedTextColor.RED, NamedTextColor.LIGHT_PURPLE, NamedTextColor.YELLOW, NamedTextColor.WHITE,
            TextDecoration.OBFUSCATED, TextDecoration.BOLD, TextDecoration.STRIKETHROUGH, TextDecoration.UNDERLINED,
            TextDecoration.ITALIC, LegacySerializer.RESET));

    final String codes;
    final List<TextFormat> formats;

    private Modes(final String codes, final List<TextFormat> formats) {
        this.codes = codes;
        this.formats = formats;
    }
}
