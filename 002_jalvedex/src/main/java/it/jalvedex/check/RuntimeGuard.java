package it.jalvedex.check;

/** Obfuscator flow-state holder: returns the array last set (null before). */
final class RuntimeGuard {
    private static String[] guard;

    private RuntimeGuard() {
    }

    static String[] current() {
        return guard;
    }

    static void check(String[] value) {
        guard = value;
    }
}
