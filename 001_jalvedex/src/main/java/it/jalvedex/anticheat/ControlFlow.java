package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: an array that nothing sets, so it reads null. */
final class ControlFlow {
    private static int[] flags;

    private ControlFlow() {
    }

    static int[] flags() {
        return flags;
    }
}
