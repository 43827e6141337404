package it.jalvedex.check;

/** Obfuscator flow-state holder: set, as the obfuscator leaves it, so that StringDecoder tests its character ranges. */
final class Markers {
    private static Marker[] markers = new Marker[0];

    private Markers() {
    }

    static Marker[] current() {
        return markers;
    }
}
