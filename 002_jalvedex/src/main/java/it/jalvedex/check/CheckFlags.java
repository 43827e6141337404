package it.jalvedex.check;

/** Obfuscator flow-state holder: returns the array last set (null before). */
final class CheckFlags {
    private static String[] flags;

    private CheckFlags() {
    }

    static String[] get() {
        return flags;
    }

    static void set(String[] value) {
        flags = value;
    }
}
