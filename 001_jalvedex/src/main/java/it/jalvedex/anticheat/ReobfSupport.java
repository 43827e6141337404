package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: flags that nothing sets, so they read false. */
final class ReobfSupport {
    private static boolean active;
    // Set, as the obfuscator leaves it, so that PagedItems places every item of a page.
    private static boolean loaded = true;

    private ReobfSupport() {
    }

    static boolean isActive() {
        return active;
    }

    static boolean isLoaded() {
        return loaded;
    }
}
