package it.jalvedex.check;

/** Obfuscator flow-state holder read by ArrayReader: a flag that nothing sets, so it reads 0 (the working path). */
final class RandomSource {
    private static int flag;

    private RandomSource() {
    }

    static int getState() {
        return flag;
    }
}
