package it.jalvedex.check;

/** Obfuscator flow-state holder: keeps the array that ProtocolListener stores on its fallback path; nothing reads it. */
final class FallbackEntry {
    private static String[] markers;

    private FallbackEntry() {
    }

    static void run(String[] value) {
        markers = value;
    }
}
