// Obfuscator flow-flag holder: its callers only test the array for null (non-null runs the real path).
package it.jalvedex.check;

final class StringTable {
    private static String[] strings = new String[0];

    static String[] getStrings() {
        return strings;
    }

    static String[] getEntries() {
        return strings;
    }

    // MultiBlockChangePacket tests this token for null (non-null runs the real path).
    static String token() {
        return "";
    }
}
