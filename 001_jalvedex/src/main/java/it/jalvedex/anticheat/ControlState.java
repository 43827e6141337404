package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: an array that nothing sets, so it reads null. */
final class ControlState {
    private static int[] state;

    private ControlState() {
    }

    static int[] current() {
        return state;
    }
}
