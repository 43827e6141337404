package it.jalvedex.check;

/** Obfuscator flow-state holder: keeps the array last updated. */
final class RuntimeState {
    private static String[] state;

    private RuntimeState() {
    }

    static void update(String[] value) {
        state = value;
    }
}
