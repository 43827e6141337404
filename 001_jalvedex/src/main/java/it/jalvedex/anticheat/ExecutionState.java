package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: a marker that nothing sets, so it reads null. */
final class ExecutionState {
    private static String marker;

    private ExecutionState() {
    }

    static String marker() {
        return marker;
    }
}
