package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: a level that nothing sets, so it reads 0. */
final class CheckFlags {
    private static int level;

    private CheckFlags() {
    }

    static int getLevel() {
        return level;
    }
}
