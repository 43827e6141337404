package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: arrays and a flag that nothing sets, so they read null and false. */
final class ControlFlags {
    static boolean enabled;
    private static int[] flags;
    private static String[] keys;

    private ControlFlags() {
    }

    static int[] get() {
        return flags;
    }

    static String[] getKeys() {
        return keys;
    }
}
