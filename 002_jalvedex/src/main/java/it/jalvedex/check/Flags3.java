/*
 * Treats a flag as a byte bit mask that can be tested, set, cleared or combined within a byte.
 * Three flags use the fixed masks 1, 2 and 4, and two more get masks from longs produced in the
 * static initializer. A static tag shared by all instances changes isSet and set: while it is
 * non-null, set returns only 0 or 1 and isSet tests only the lowest masked bit. isSet can switch
 * the tag on when PacketWrapper reports a state, and set gives PacketWrapper a state.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class Flags3 {

    public static final Flags3 BIT_ONE;

    public static final Flags3 BIT_TWO;

    public static final Flags3 BIT_FOUR;

    public static final Flags3 BIT_HIGH;

    public static final Flags3 BIT_LOW;

    private final byte mask;

    public Flags3(int mask) {
        // Only the low 8 bits are kept, e.g. a mask of 0x104 is stored as 0x04.
        this.mask = (byte) mask;
    }

    public Flags3 combine(Flags3 other) {
        // Returns a new instance and leaves both operands unchanged, e.g. BIT_ONE combined with
        // BIT_FOUR gives mask 5.
        return new Flags3(mask | other.mask);
    }

    public byte getMask() {
        return mask;
    }

    public boolean isSet(byte b) {
        String tag = getTag();
        // With b 0x06 and mask 0x04 this gives 0x04.
        int masked = b & mask;
        // Without a tag the masked bits are reduced to a single flag bit
        if (tag == null) masked = masked != 0 ? 1 : 0;
        // Once PacketWrapper has a state, the tag becomes non-null, so later calls on any instance
        // take the tagged path.
        if (PacketWrapper.getState() != null) setTag("");
        // Continuing the example: with no tag, 0x04 was reduced to 1, so the result is true; with
        // a tag, 0x04 & 1 is 0, so the result is false.
        return (masked & 1) != 0;
    }

    public byte set(byte b, boolean isSet) {
        String tag = getTag();
        // While a tag is set, only the flag itself is returned and reported
        if (tag != null) {
            // Entering this path gives PacketWrapper a non-null state, so the next isSet keeps the
            // tag set.
            PacketWrapper.setState(new String[4]);
            return (byte) (isSet ? 1 : 0);
        }
        // With b 0x03 and mask 0x02, setting gives 0x03 and clearing gives 0x01; the other bits
        // are kept.
        return isSet ? (byte) (b | mask) : (byte) (b & ~mask);
    }

    public static void setTag(String tag) {
        Flags3.tag = tag;
    }

    public static String getTag() {
        return tag;
    }

    /**
     * Shared by every instance; null selects the plain bit-mask behaviour.
     */
    private static String tag;
    private static final long key = 97119602620841L;

    // Decrypts the masks of the two high flags
    static {
        try {
            if (Flags3.getTag() != null) Flags3.setTag("");
            Cipher decipher = Cipher.getInstance("");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            long k64 = key ^ 0xfc92e2a6082L;
            keyBytes[0] = (byte) (k64 >>> 56);
            // Splits k64 into eight bytes, most significant first, to form the DES key.
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                // Shifting left by byteIndex*8 and then right by 56 keeps a single byte, e.g.
                // byteIndex 1 keeps bits 48 to 55.
                keyBytes[byteIndex] = (byte) (k64 << byteIndex * 8 >>> 56);
            }
            SecretKey desKey = factory.generateSecret(new DESKeySpec(keyBytes));
            decipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
            String encrypted = "";
            long[] values = new long[2];
            int length = "".length();
            int offset = 0;
            int index = 0;
            do {
                int start = offset;
                offset += 8;
                byte[] chunk = encrypted.substring(start, offset).getBytes("");
                int valueIndex = index++;
                long encoded = ((long)(chunk[0] & 255) << 56) | ((long)(chunk[1] & 255) << 48) | ((long)(chunk[2] & 255) << 40) | ((long)(chunk[3] & 255) << 32) | ((long)(chunk[4] & 255) << 24) | ((long)(chunk[5] & 255) << 16) | ((long)(chunk[6] & 255) << 8) | ((long)(chunk[7] & 255));
                byte[] plain = decipher.doFinal(new byte[] {});
                values[valueIndex] = ((long)(plain[0] & 255) << 56) | ((long)(plain[1] & 255) << 48) | ((long)(plain[2] & 255) << 40) | ((long)(plain[3] & 255) << 32) | ((long)(plain[4] & 255) << 24) | ((long)(plain[5] & 255) << 16) | ((long)(plain[6] & 255) << 8) | ((long)(plain[7] & 255));
            } while (offset < length);
            // These three masks are fixed single bits and do not depend on the decrypted values.
            BIT_ONE = new Flags3(1);
            BIT_TWO = new Flags3(2);
            BIT_FOUR = new Flags3(4);
            // Only the low 8 bits of each long survive, cut first by the int cast and again in the
            // constructor.
            BIT_HIGH = new Flags3((int) values[1]);
            BIT_LOW = new Flags3((int) values[0]);
        } catch (Throwable e) {
            // Any failure makes class initialization fail, so each later use of Flags3 throws
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }
}
