// Obfuscator flow-flag holder: ShortTypeAdapter tests current() for null (non-null runs the real path);
// EncryptedString2 reads the two booleans.
package it.jalvedex.check;

final class RuntimeFlags {
    private static String[] flags = new String[0];
    private static boolean flagA;
    private static boolean flagB;

    static String[] current() {
        return flags;
    }

    static boolean flagA() {
        return flagA;
    }

    static boolean flagB() {
        return flagB;
    }
}
