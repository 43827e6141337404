package it.jalvedex.check;

/**
 * Obfuscator flow-state holder: a token that nothing sets, so it reads null; the obfuscator also
 * uses the class as the element type of a flow array.
 */
final class FlowToken {
    private static String token;

    private FlowToken() {
    }

    static String current() {
        return token;
    }
}
