package it.jalvedex.lpx;

/**
 * Obfuscator flow-state holder: returns the array last updated (null before); the obfuscator also
 * uses the class as the element type of a flow array.
 */
final class StateFlag {
    private static String[] state;

    private StateFlag() {
    }

    static String[] current() {
        return state;
    }

    static void update(String[] value) {
        state = value;
    }
}
