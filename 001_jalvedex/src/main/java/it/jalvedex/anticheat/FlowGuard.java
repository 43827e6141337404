package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: a flag that nothing sets, so it reads false. */
final class FlowGuard {
    static boolean engaged;

    private FlowGuard() {
    }
}
