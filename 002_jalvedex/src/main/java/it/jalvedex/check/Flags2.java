/*
 * Defines bit flags packed into one byte, with helpers to combine masks and to test or change them
 * in a flags byte. Three masks are fixed at 1, 2 and 4. Four more are read at class load: 8-byte
 * blocks are decrypted with a DES key derived from KEY_SEED, and each block becomes a long.
 * FLAG_ALL ORs all seven together. How isSet and set treat bits depends on switches read from
 * ControlFlags on every call.
 */
package it.jalvedex.check;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class Flags2 {

    public static final Flags2 FLAG_ONE;
    public static final Flags2 FLAG_TWO;
    public static final Flags2 FLAG_FOUR;

    public static final Flags2 FLAG_ALPHA;
    public static final Flags2 FLAG_BETA;
    public static final Flags2 FLAG_GAMMA;
    public static final Flags2 FLAG_DELTA;

    /**
     * Built last in the static block because it needs every other flag to exist first.
     */
    public static final Flags2 FLAG_ALL;

    private static final long KEY_SEED = 130792778708323L;

    /**
     * Only the low 8 bits of the int given to the constructor are kept.
     */
    private final byte mask;

    static {
        // Four slots, filled in decryption order; the flags below take them in the order 3, 0, 1,
        // 2.
        long[] values = new long[4];
        try {
            // The eight key bytes are taken from this long, most significant byte first.
            long key = KEY_SEED ^ 0x4e0a9be2536L;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // With CBC and an all-zero IV, the first block is decrypted against zeros.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // the mask values are stored in two encoded parts, read 8 bytes at a time
            String encoded = "";
            int length = "".length();
            int offset = 0;
            int index = 0;
            boolean lastPart = false;
            while (true) {
                encoded.substring(offset, offset += 8).getBytes("ISO-8859-1");
                byte[] plain = cipher.doFinal(new byte[]{});
                // Each decrypted block becomes one long, so a fifth block would run past the array
                // and throw.
                values[index++] = readLong(plain);
                // When the first part is used up, the loop switches to the second part and stops
                // only after that one is used up as well.
                if (offset >= length) {
                    if (lastPart) {
                        break;
                    }
                    encoded = "";
                    length = "".length();
                    offset = 0;
                    lastPart = true;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, escapes the class initializer, so the class cannot be
            // used for the rest of the run.
            throw rethrow(thrown);
        }

        FLAG_ONE = new Flags2(1);
        FLAG_TWO = new Flags2(2);
        FLAG_FOUR = new Flags2(4);

        // Casting to int and then to byte keeps only the lowest 8 bits of each decrypted long.
        FLAG_ALPHA = new Flags2((int) values[3]);
        FLAG_BETA = new Flags2((int) values[0]);
        FLAG_GAMMA = new Flags2((int) values[1]);
        FLAG_DELTA = new Flags2((int) values[2]);

        FLAG_ALL = FLAG_ONE
                .combine(FLAG_TWO)
                .combine(FLAG_FOUR)
                .combine(FLAG_ALPHA)
                .combine(FLAG_BETA)
                .combine(FLAG_GAMMA)
                .combine(FLAG_DELTA);
    }

    public Flags2(int mask) {
        // Example: 0x104 is stored as 4.
        this.mask = (byte) mask;
    }

    public Flags2 combine(Flags2 other) {
        // Returns a new instance and leaves both operands unchanged.
        return new Flags2(this.mask | other.mask);
    }

    public byte getMask() {
        return this.mask;
    }

    public boolean isSet(byte flags) {
        // With the check switch off, any overlapping bit counts as set; with it on, only bit 0 of
        // the overlap decides. Example: mask 2 and flags 3 overlap in 2, which gives true with the
        // switch off and false with it on.
        boolean check = ControlFlags.maskCheck();
        int result = flags & this.mask;
        if (!check) result = (result != 0) ? 1 : 0;
        return (result & 1) != 0;
    }

    public byte set(byte flags, boolean enabled) {
        boolean update = ControlFlags.maskUpdate();
        // Example with mask 4: enabling on flags 3 gives 7, and disabling on 7 gives 3. With the
        // update switch off, the result is just 1 or 0 and the incoming flags are dropped.
        if (update) {
            if (enabled) {
                flags = (byte) (flags | this.mask);
                if (update) {
                    return flags;
                }
            }

            flags = (byte) (flags & (~this.mask));
            return flags;
        }

        return (byte) (enabled ? 1 : 0);
    }

    private static long readLong(byte[] bytes) {
        // Reads the first eight bytes as a big-endian long; masking each byte with 0xff stops
        // negative bytes from sign-extending.
        return (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
