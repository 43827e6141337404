package it.jalvedex.check;

/** Obfuscator flow-state holder: returns the array last set (null before). */
final class IntFlowState {
    private static int[] flags;

    private IntFlowState() {
    }

    static int[] getFlags() {
        return flags;
    }

    static void setFlags(int[] value) {
        flags = value;
    }
}
