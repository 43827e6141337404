// Obfuscator flow-flag holder: ReflectiveTypeAdapter tests flags() for null (non-null runs the real path);
// HsvColor reads and sets the int array.
package it.jalvedex.check;

final class FlowFlags {
    private static String[] flags = new String[0];
    private static int[] state;

    static String[] flags() {
        return flags;
    }

    static int[] get() {
        return state;
    }

    static void set(int[] value) {
        state = value;
    }
}
