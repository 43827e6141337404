package it.jalvedex.check;

/** Obfuscator flow-state holder: returns the values last set (null and 0 before). */
final class Flags {
    private static String flag;
    // Non-zero, as the obfuscator leaves them, so that the equals methods take their plain path.
    private static int state = 1;
    private static int counter;
    private static int valueMode;
    private static int equalityMode = 1;

    private Flags() {
    }

    static String get() {
        return flag;
    }

    static void set(String value) {
        flag = value;
    }

    static int state() {
        return state;
    }

    static int counter() {
        return counter;
    }

    static void setCounter(int value) {
        counter = value;
    }

    static int valueMode() {
        return valueMode;
    }

    static int equalityMode() {
        return equalityMode;
    }
}
