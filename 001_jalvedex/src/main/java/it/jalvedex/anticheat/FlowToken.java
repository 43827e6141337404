package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: a token that nothing sets, so it reads null. */
final class FlowToken {
    private static String token;

    private FlowToken() {
    }

    static String get() {
        return token;
    }
}
