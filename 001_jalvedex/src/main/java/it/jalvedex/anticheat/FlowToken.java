package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: set, as the obfuscator leaves it, so that ConfigFile loads its file. */
final class FlowToken {
    private static String token = "";

    private FlowToken() {
    }

    static String get() {
        return token;
    }
}
