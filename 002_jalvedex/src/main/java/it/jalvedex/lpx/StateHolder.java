package it.jalvedex.lpx;

/** Obfuscator flow-state holder: an array that nothing sets, so it reads null. */
final class StateHolder {
    private static StateFlag[] states;

    private StateHolder() {
    }

    static StateFlag[] getStates() {
        return states;
    }
}
