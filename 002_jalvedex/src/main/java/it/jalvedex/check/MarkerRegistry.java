package it.jalvedex.check;

/** Obfuscator flow-state holder: set, as the obfuscator leaves it, so that MathHelper floors. */
final class MarkerRegistry {
    private static Marker[] markers = new Marker[0];

    private MarkerRegistry() {
    }

    static Marker[] getMarkers() {
        return markers;
    }
}
