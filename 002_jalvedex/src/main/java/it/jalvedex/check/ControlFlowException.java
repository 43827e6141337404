package it.jalvedex.check;

/** Obfuscator flow-state holder (despite its name, nothing is thrown): returns the array last set (null before). */
final class ControlFlowException {
    private static int[] flags;

    private ControlFlowException() {
    }

    static int[] flags() {
        return flags;
    }

    static void setFlags(int[] value) {
        flags = value;
    }
}
