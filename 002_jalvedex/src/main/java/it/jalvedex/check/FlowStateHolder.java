package it.jalvedex.check;

/** Obfuscator flow-state holder: an array that nothing sets, so it reads null. */
final class FlowStateHolder {
    private static FlowState[] states;

    private FlowStateHolder() {
    }

    static FlowState[] states() {
        return states;
    }
}
