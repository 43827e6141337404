package it.jalvedex.check;

/** Obfuscator flow-state holder used by SimpleOption: an array that nothing sets, so it reads null (the real path). */
final class Runner {
    private static String[] state;

    private Runner() {
    }

    static String[] current() {
        return state;
    }
}
