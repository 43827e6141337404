package it.jalvedex.lpx;

/** Obfuscator flow-state holder: returns the array last set (null before). */
final class IntFlags {
    private static int[] flags;

    private IntFlags() {
    }

    static int[] getFlags() {
        return flags;
    }

    static void setFlags(int[] value) {
        flags = value;
    }
}
