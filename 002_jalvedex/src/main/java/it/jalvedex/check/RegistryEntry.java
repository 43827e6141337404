package it.jalvedex.check;

/** Element type of an obfuscator flow array; it has no members. */
final class RegistryEntry {
    private RegistryEntry() {
    }
}
