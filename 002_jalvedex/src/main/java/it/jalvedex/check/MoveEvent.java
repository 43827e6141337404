package it.jalvedex.check;

/** Obfuscator flow-state holder read by PluginMessage: a flag that nothing sets, so it reads 0 (the working path). */
final class MoveEvent {
    private static int flag;

    private MoveEvent() {
    }

    static int controlFlag() {
        return flag;
    }
}
