package it.jalvedex.check;

/** Obfuscator flow-state holder: an array that nothing sets, so it reads null. */
final class ControlFlag {
    private static String[] flag;

    private ControlFlag() {
    }

    static String[] get() {
        return flag;
    }
}
