package it.jalvedex.lpx;

/** Obfuscator flow-state holder: an array that nothing sets. */
final class StateHolder {
    // Set, so that ValueSource's equals compares the other value, not its own class.
    private static StateFlag[] states = new StateFlag[0];

    private StateHolder() {
    }

    static StateFlag[] getStates() {
        return states;
    }
}
