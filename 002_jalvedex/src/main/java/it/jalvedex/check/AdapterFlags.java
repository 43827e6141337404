// Obfuscator flow flags of AtomicLongArrayAdapter (a non-zero loop flag and a zero break flag run the real path).
package it.jalvedex.check;

final class AdapterFlags {
    private static int loopFlag = 1;
    private static int breakFlag;

    static int loopFlag() {
        return loopFlag;
    }

    static int breakFlag() {
        return breakFlag;
    }
}
