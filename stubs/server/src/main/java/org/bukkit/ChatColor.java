// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Chat colours and formats, written as the section sign followed by their code.
 */
public enum ChatColor {
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    LIGHT_PURPLE('d'),
    YELLOW('e'),
    WHITE('f'),
    GOLD('6'),
    GRAY('7'),
    DARK_RED('4'),
    DARK_PURPLE('5'),
    BOLD('l');

    public static final char COLOR_CHAR = '\u00A7';

    private final String text;

    ChatColor(char code) {
        this.text = new String(new char[] {COLOR_CHAR, code});
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Writes the section sign for altColorChar wherever a colour or format code follows it.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "((?i)[0-9a-fk-orx])").matcher(textToTranslate)
                .replaceAll(code -> COLOR_CHAR + code.group(1).toLowerCase());
    }
}
