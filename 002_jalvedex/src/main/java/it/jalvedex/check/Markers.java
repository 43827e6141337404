package it.jalvedex.check;

/** Obfuscator flow-state holder: an array that nothing sets, so it reads null. */
final class Markers {
    private static Marker[] markers;

    private Markers() {
    }

    static Marker[] current() {
        return markers;
    }
}
