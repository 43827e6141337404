package it.jalvedex.check;

/**
 * Obfuscator flow-state holder: returns the array last set (null before); the obfuscator also uses
 * the class as the element type of a flow array.
 */
final class ConfigRegistry {
    private static String[] flags;

    private ConfigRegistry() {
    }

    static String[] getFlags() {
        return flags;
    }

    static void setFlags(String[] value) {
        flags = value;
    }
}
