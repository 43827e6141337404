package it.jalvedex.check;

/** Obfuscator flow-state holder: returns the array last set or updated (null before). */
final class ControlState {
    private static String[] state;

    private ControlState() {
    }

    static String[] get() {
        return state;
    }

    static void set(String[] value) {
        state = value;
    }

    static void update(String[] value) {
        state = value;
    }
}
