package it.jalvedex.check;

/**
 * Obfuscator flow-state holder of PacketDecoder2: flags that nothing sets (debug reads false, relocation
 * true), and the user event on which the decoder is moved behind the server's decompressor (nothing sets it,
 * so it stays null).
 */
final class DebugFlags2 {
    static Object relocationEvent;
    private static boolean debug;
    private static boolean relocationEnabled = true;

    private DebugFlags2() {
    }

    static boolean isDebug() {
        return debug;
    }

    static boolean isRelocationEnabled() {
        return relocationEnabled;
    }
}
