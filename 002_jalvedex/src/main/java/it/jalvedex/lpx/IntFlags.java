package it.jalvedex.lpx;

/** Obfuscator flow-state holder: returns the array last set. */
final class IntFlags {
    // Set, as the obfuscator leaves it, so that ConfigFile creates and loads its configuration.
    private static int[] flags = new int[0];

    private IntFlags() {
    }

    static int[] getFlags() {
        return flags;
    }

    static void setFlags(int[] value) {
        flags = value;
    }
}
