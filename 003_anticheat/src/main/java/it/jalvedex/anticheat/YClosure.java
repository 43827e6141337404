/*
 * Returns a fixed eight-byte string on each toString call, built one byte at a time from constants
 * written to the scratch field.
 */
package it.jalvedex.anticheat;

final class YClosure {

    int scratch;

    // Assembles the string from selected bytes of shifted constants.
    @Override
    public String toString() {
        byte[] bytes = new byte[8];
        scratch = -1173380540;
        // The unsigned shift moves the wanted bits to the bottom, and the byte cast keeps only the
        // low eight of them.
        bytes[0] = (byte) (scratch >>> 19);
        scratch = 111259304;
        bytes[1] = (byte) (scratch >>> 15);
        scratch = 1616545587;
        bytes[2] = (byte) (scratch >>> 9);
        scratch = -1095691202;
        bytes[3] = (byte) (scratch >>> 10);
        scratch = -1399566328;
        bytes[4] = (byte) (scratch >>> 8);
        scratch = -626838585;
        bytes[5] = (byte) (scratch >>> 19);
        scratch = 1442304383;
        bytes[6] = (byte) (scratch >>> 6);
        scratch = 1924710674;
        bytes[7] = (byte) (scratch >>> 2);
        return new String(bytes);
    }
}
