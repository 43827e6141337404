package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: an array that nothing sets, so it reads null. */
final class FlowState {
    private static String[] state;

    private FlowState() {
    }

    static String[] current() {
        return state;
    }
}
