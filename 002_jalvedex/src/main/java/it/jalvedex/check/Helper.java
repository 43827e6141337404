package it.jalvedex.check;

/** Obfuscator flow-state holder used by SessionScope: a non-null array runs the real path. */
final class Helper {
    private static final String[] state = new String[0];

    private Helper() {
    }

    static String[] currentState() {
        return state;
    }
}
