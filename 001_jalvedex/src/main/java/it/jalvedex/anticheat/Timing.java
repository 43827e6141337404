package it.jalvedex.anticheat;

/** Elapsed time helper the obfuscator split off TimeUtil: same arguments, same result. */
final class Timing {
    private Timing() {
    }

    static long elapsed(Object[] args) {
        return TimeUtil.elapsedSince(args);
    }
}
