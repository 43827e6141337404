package it.jalvedex.check;

/** Obfuscator flow-state holder: returns the array last updated (null before). */
final class FlowMarker {
    private static String[] marker;

    private FlowMarker() {
    }

    static String[] current() {
        return marker;
    }

    static String[] get() {
        return marker;
    }

    static void update(String[] value) {
        marker = value;
    }
}
