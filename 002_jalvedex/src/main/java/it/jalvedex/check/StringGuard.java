package it.jalvedex.check;

/** Obfuscator flow-state holder: a token that nothing sets, so it reads null. */
final class StringGuard {
    private static String token;

    private StringGuard() {
    }

    static String token() {
        return token;
    }
}
