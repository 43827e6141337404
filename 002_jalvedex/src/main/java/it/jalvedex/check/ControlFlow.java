package it.jalvedex.check;

/** Obfuscator flow-state holder: keeps the array last set. */
final class ControlFlow {
    private static String[] marks;

    private ControlFlow() {
    }

    static void mark(String[] value) {
        marks = value;
    }
}
