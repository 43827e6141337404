package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: a level that nothing sets, so it reads 0. */
final class FallbackViewMatcher {
    static int guardLevel;

    private FallbackViewMatcher() {
    }
}
