package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: returns the flag last set (false before). */
final class GlobalFlag {
    private static boolean enabled;

    private GlobalFlag() {
    }

    static boolean isEnabled() {
        return enabled;
    }

    static void setEnabled(boolean value) {
        enabled = value;
    }
}
