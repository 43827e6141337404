// Obfuscator flow-flag holder: its caller only tests the array for null (non-null runs the real path).
package it.jalvedex.check;

final class FlowMarkers {
    private static String[] markers = new String[0];

    static String[] markers() {
        return markers;
    }
}
