package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: an array that nothing sets, so it reads null. */
final class FlowFlags {
    private static int[] flags;

    private FlowFlags() {
    }

    static int[] current() {
        return flags;
    }
}
