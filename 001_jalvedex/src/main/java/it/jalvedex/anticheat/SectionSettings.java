package it.jalvedex.anticheat;

/**
 * The order in which a menu's slots are walked: row by row, or column by column.
 */
public enum SectionSettings {
    HORIZONTAL,
    VERTICAL;

    /**
     * Obfuscator flow flag of the menu grid; it reads false unless set.
     */
    private static boolean altMode;

    static boolean isAltMode() {
        return altMode;
    }

    static boolean isNormalMode() {
        return !altMode;
    }

    static void setAltMode(boolean value) {
        altMode = value;
    }
}
