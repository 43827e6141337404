package it.jalvedex.check;

/** Obfuscator flow-state holder: values that nothing sets, so they read null and false, but maskUpdate. */
final class ControlFlags {
    private static int[] flags;
    private static String[] current;
    private static boolean maskCheck;
    // Set, as the obfuscator leaves it, so that Flags2.set writes the mask.
    private static boolean maskUpdate = true;

    private ControlFlags() {
    }

    static int[] get() {
        return flags;
    }

    static String[] current() {
        return current;
    }

    static boolean maskCheck() {
        return maskCheck;
    }

    static boolean maskUpdate() {
        return maskUpdate;
    }
}
