// Obfuscator flow-flag holder: its callers only test the array for null (non-null runs the real path).
package it.jalvedex.check;

final class CheckManager2 {
    private static int[] flags = new int[0];

    static int[] getFlags() {
        return flags;
    }

    static int[] flags() {
        return flags;
    }

    static int[] flowGuard() {
        return flags;
    }
}
