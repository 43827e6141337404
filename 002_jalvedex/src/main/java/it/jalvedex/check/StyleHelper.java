package it.jalvedex.check;

/** Obfuscator flow-state holder used by Coordinate: an array that nothing sets, so it reads null (the real path). */
final class StyleHelper {
    private static ErrorReporter[] cache;

    private StyleHelper() {
    }

    static ErrorReporter[] fromCache() {
        return cache;
    }
}
