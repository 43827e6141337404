package it.jalvedex.lpx;

/** Element type of an obfuscator flow array; it has no members. */
final class StyleRegistry {
    private StyleRegistry() {
    }
}
