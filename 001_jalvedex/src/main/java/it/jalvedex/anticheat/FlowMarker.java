package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: returns the marker array last set (null before). */
final class FlowMarker {
    private static String[] marker;

    private FlowMarker() {
    }

    static String[] get() {
        return marker;
    }

    static void set(String[] value) {
        marker = value;
    }
}
