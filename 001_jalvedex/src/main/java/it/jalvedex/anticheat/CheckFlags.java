package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: a non-zero level, as the obfuscator leaves it, so that BookEditCheck3 takes its real path. */
final class CheckFlags {
    private static int level = 1;

    private CheckFlags() {
    }

    static int getLevel() {
        return level;
    }
}
