package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: a flag that nothing sets, so the checks stay enforcing. */
final class CheckMode {
    private static boolean debugMode;

    private CheckMode() {
    }

    static boolean isEnforcing() {
        return !debugMode;
    }

    static void setDebugMode(boolean value) {
        debugMode = value;
    }
}
