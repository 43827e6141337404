// Obfuscator flow-flag holder: its caller only tests the array for null (non-null runs the real path).
package it.jalvedex.check;

final class TypeFlags {
    private static int[] flags = new int[0];

    static int[] get() {
        return flags;
    }
}
