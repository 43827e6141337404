/*
 * Returns a fixed 59-byte string whenever toString is called, using the same scheme as YClosure
 * with more steps. Each step writes a constant into the scratch field, shifts it right without
 * sign extension and keeps the low byte, filling the array in index order. The bytes are then
 * decoded into a String.
 */
package it.jalvedex.anticheat;

final class YClosure2 {

    /**
     * Overwritten on every step of toString, so after a call it holds the last constant used; no
     * other code shown reads it.
     */
    int scratch;

    // Assembles the string from selected bytes of shifted constants.
    @Override
    public String toString() {
        // The size must match the 59 steps below, which fill indexes 0 through 58 exactly once; a
        // larger array would end in zero bytes and a smaller one would throw
        // ArrayIndexOutOfBoundsException.
        byte[] bytes = new byte[59];
        scratch = 1017306940;
        // Each shift count lies between 1 and 24, so the kept byte always falls within the 32-bit
        // constant.
        bytes[0] = (byte) (scratch >>> 11);
        scratch = 697733938;
        // Using >>> rather than >> gives the same result here, because with shifts of at most 24
        // the cast drops every bit that sign extension could fill.
        bytes[1] = (byte) (scratch >>> 6);
        scratch = -934258980;
        bytes[2] = (byte) (scratch >>> 16);
        scratch = -109394799;
        bytes[3] = (byte) (scratch >>> 11);
        scratch = -960862889;
        bytes[4] = (byte) (scratch >>> 17);
        scratch = -1245442143;
        bytes[5] = (byte) (scratch >>> 13);
        scratch = 877193332;
        bytes[6] = (byte) (scratch >>> 5);
        scratch = -1643632336;
        bytes[7] = (byte) (scratch >>> 7);
        scratch = 2131778316;
        bytes[8] = (byte) (scratch >>> 14);
        scratch = -367374197;
        bytes[9] = (byte) (scratch >>> 19);
        scratch = 355276464;
        bytes[10] = (byte) (scratch >>> 18);
        scratch = -781298433;
        bytes[11] = (byte) (scratch >>> 22);
        scratch = -674164214;
        bytes[12] = (byte) (scratch >>> 14);
        scratch = 1259350940;
        bytes[13] = (byte) (scratch >>> 15);
        scratch = -1868073566;
        bytes[14] = (byte) (scratch >>> 22);
        scratch = 1972504636;
        bytes[15] = (byte) (scratch >>> 20);
        scratch = 191510786;
        bytes[16] = (byte) (scratch >>> 3);
        scratch = 1160266691;
        bytes[17] = (byte) (scratch >>> 8);
        scratch = 1126847141;
        // With a shift of 1, bits 1 through 8 of the constant form the byte.
        bytes[18] = (byte) (scratch >>> 1);
        scratch = 1250336167;
        bytes[19] = (byte) (scratch >>> 13);
        scratch = -981899861;
        bytes[20] = (byte) (scratch >>> 4);
        scratch = -1589083802;
        bytes[21] = (byte) (scratch >>> 2);
        scratch = -1767481416;
        bytes[22] = (byte) (scratch >>> 15);
        scratch = -898322336;
        bytes[23] = (byte) (scratch >>> 1);
        scratch = 1382035743;
        // At the largest shift, 24, the byte is exactly the constant's most significant byte.
        bytes[24] = (byte) (scratch >>> 24);
        scratch = -1418574750;
        bytes[25] = (byte) (scratch >>> 8);
        scratch = -996605135;
        bytes[26] = (byte) (scratch >>> 11);
        scratch = 377536930;
        bytes[27] = (byte) (scratch >>> 17);
        scratch = 22691931;
        bytes[28] = (byte) (scratch >>> 9);
        scratch = 1156400012;
        bytes[29] = (byte) (scratch >>> 8);
        scratch = 663376680;
        bytes[30] = (byte) (scratch >>> 13);
        scratch = 750545097;
        bytes[31] = (byte) (scratch >>> 9);
        scratch = -1423596061;
        bytes[32] = (byte) (scratch >>> 12);
        scratch = -1785351120;
        bytes[33] = (byte) (scratch >>> 20);
        scratch = 1423255680;
        bytes[34] = (byte) (scratch >>> 22);
        scratch = -1600893878;
        bytes[35] = (byte) (scratch >>> 14);
        scratch = 1113853627;
        bytes[36] = (byte) (scratch >>> 13);
        scratch = 798174482;
        bytes[37] = (byte) (scratch >>> 21);
        scratch = 1817782337;
        bytes[38] = (byte) (scratch >>> 1);
        scratch = 878178300;
        bytes[39] = (byte) (scratch >>> 23);
        scratch = 1474555535;
        bytes[40] = (byte) (scratch >>> 5);
        scratch = -998997192;
        bytes[41] = (byte) (scratch >>> 16);
        scratch = -1450065575;
        bytes[42] = (byte) (scratch >>> 10);
        scratch = -1766368009;
        bytes[43] = (byte) (scratch >>> 6);
        scratch = 1733347884;
        bytes[44] = (byte) (scratch >>> 21);
        scratch = -1655915411;
        bytes[45] = (byte) (scratch >>> 10);
        scratch = 798293654;
        bytes[46] = (byte) (scratch >>> 24);
        scratch = 1565318425;
        bytes[47] = (byte) (scratch >>> 6);
        scratch = -681278279;
        bytes[48] = (byte) (scratch >>> 2);
        scratch = 1841094850;
        bytes[49] = (byte) (scratch >>> 21);
        scratch = -1960261203;
        bytes[50] = (byte) (scratch >>> 19);
        scratch = -2010973118;
        bytes[51] = (byte) (scratch >>> 12);
        scratch = 1511949999;
        bytes[52] = (byte) (scratch >>> 9);
        scratch = -764855408;
        bytes[53] = (byte) (scratch >>> 3);
        scratch = 284701815;
        bytes[54] = (byte) (scratch >>> 8);
        scratch = 526957912;
        bytes[55] = (byte) (scratch >>> 7);
        scratch = -722280091;
        bytes[56] = (byte) (scratch >>> 17);
        scratch = -1213611690;
        bytes[57] = (byte) (scratch >>> 15);
        scratch = -424065106;
        // The last step writes index 58, the final slot of the array.
        bytes[58] = (byte) (scratch >>> 10);
        // new String(byte[]) decodes with the platform default charset, so bytes above 127 may
        // decode differently across JVMs; under an ASCII-compatible default, values below 128 give
        // one character each.
        return new String(bytes);
    }
}
