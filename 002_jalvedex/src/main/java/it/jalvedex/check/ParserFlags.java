// Obfuscator flow flag of JsonParser (zero runs the real path).
package it.jalvedex.check;

final class ParserFlags {
    private static int flag;

    static int current() {
        return flag;
    }
}
