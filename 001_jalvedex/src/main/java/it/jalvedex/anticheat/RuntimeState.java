package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: a marker that nothing sets, so it reads null. */
final class RuntimeState {
    private static String marker;

    private RuntimeState() {
    }

    static String getMarker() {
        return marker;
    }
}
