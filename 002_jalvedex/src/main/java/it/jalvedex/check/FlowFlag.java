package it.jalvedex.check;

/** Obfuscator flow-state holder: a flag that nothing sets, so it reads 0. */
final class FlowFlag {
    private static int flag;

    private FlowFlag() {
    }

    static int get() {
        return flag;
    }
}
