package it.jalvedex.lpx;

/** Obfuscator flow-state holder: an array that nothing sets, so it reads null (null runs the real path). */
final class StyleRegistries {
    private static StyleRegistry[] registries;

    private StyleRegistries() {
    }

    static StyleRegistry[] registries() {
        return registries;
    }
}
