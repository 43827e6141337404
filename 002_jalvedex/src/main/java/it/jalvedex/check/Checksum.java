package it.jalvedex.check;

/** Obfuscator flow-state holder read by ShapedRecipe: it holds 1, the value on which ShapedRecipe takes its working path (0 sets the PacketWrapper marker). */
final class Checksum {
    private static int flag = 1;

    private Checksum() {
    }

    static int compute() {
        return flag;
    }
}
