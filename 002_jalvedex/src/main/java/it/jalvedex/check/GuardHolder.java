package it.jalvedex.check;

/** Obfuscator flow-state holder: an array that nothing sets, so it reads null. */
final class GuardHolder {
    private static String[] guard;

    private GuardHolder() {
    }

    static String[] get() {
        return guard;
    }
}
