package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: flags that nothing sets, so they read false. */
final class ReobfSupport {
    private static boolean active;
    private static boolean loaded;

    private ReobfSupport() {
    }

    static boolean isActive() {
        return active;
    }

    static boolean isLoaded() {
        return loaded;
    }
}
