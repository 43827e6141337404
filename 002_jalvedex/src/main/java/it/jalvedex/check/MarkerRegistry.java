package it.jalvedex.check;

/** Obfuscator flow-state holder: an array that nothing sets, so it reads null. */
final class MarkerRegistry {
    private static Marker[] markers;

    private MarkerRegistry() {
    }

    static Marker[] getMarkers() {
        return markers;
    }
}
