package it.jalvedex.check;

/** Obfuscator flow-state holder: returns the array last set (null before). */
final class FlagHolder {
    private static String[] flags;

    private FlagHolder() {
    }

    static String[] current() {
        return flags;
    }

    static void setFlags(String[] value) {
        flags = value;
    }
}
