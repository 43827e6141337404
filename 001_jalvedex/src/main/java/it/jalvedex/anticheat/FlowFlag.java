package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: a flag that nothing sets, so it reads null. */
final class FlowFlag {
    private static String flag;

    private FlowFlag() {
    }

    static String get() {
        return flag;
    }
}
