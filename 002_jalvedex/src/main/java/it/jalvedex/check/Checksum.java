package it.jalvedex.check;

/** Obfuscator flow-state holder read by ShapedRecipe: a flag that nothing sets, so it reads 0 (the working path). */
final class Checksum {
    private static int flag;

    private Checksum() {
    }

    static int compute() {
        return flag;
    }
}
