/*
 * NBT tag holding an array of longs, with equality and hashing based on the array's contents and a
 * copy method that duplicates the array. toString puts a prefix before the contents. The static
 * initializer builds that prefix once by DES-decrypting bytes and running them through a modified
 * UTF-8 decoder, so the class cannot load if that step fails.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LongArrayTag extends Tag {

    /**
     * The constructor stores the caller's array and getValue returns it as is, so outside changes
     * to it show up in this tag.
     */
    protected final long[] values;

    public LongArrayTag(long[] values) {
        this.values = values;
    }

    @Override
    public NBTType<LongArrayTag> getType() {
        return NBTType.LONG_ARRAY;
    }

    public long[] getValue() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LongArrayTag that = (LongArrayTag) o;
        // Compares contents, not identity, e.g. two tags over separate arrays {1, 2} are equal.
        return Arrays.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        // Uses the same contents as equals, so equal tags hash alike.
        return Arrays.hashCode(values);
    }

    @Override
    public LongArrayTag copy() {
        String registeredName = Tag.getRegisteredName();
        long[] longTags = new long[values.length];
        // Copies into a fresh array, so the copy and the original no longer share the array.
        System.arraycopy(values, 0, longTags, 0, values.length);
        LongArrayTag copiedTag = new LongArrayTag(longTags);
        // When a registered name exists, copying also gives PacketWrapper a state.
        if (registeredName != null) PacketWrapper.setState(new String[1]);
        return copiedTag;
    }

    @Override
    public String toString() {
        return prefix + Arrays.toString(values) + ")";
    }

    private static final String prefix;

    // Decrypts the prefix used by toString
    static {
        try {
            Cipher decipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] key = new byte[8];
            long k64 = LongArrayTag.key4 ^ 0x7054a147a4bdL;
            key[0] = (byte) (k64 >>> 56);
            // Splits k64 into eight bytes, most significant first, to form the DES key.
            for (int j = 1; j < 8; j++) key[j] = (byte) (k64 << j * 8 >>> 56);
            SecretKey desKey = factory.generateSecret(new DESKeySpec(key));
            decipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
            // ISO-8859-1 maps each char to one byte unchanged, and intern makes the prefix share
            // the string pool entry.
            prefix = decodeModifiedUtf85(decipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Decodes one-, two- and three-byte sequences into chars. The buffer has one char per input
     * byte because the output never has more chars than the input has bytes.
     */
    private static String decodeModifiedUtf85(byte[] data) {
        char[] result = new char[data.length];
        int length = 0;
        for (int i = 0; i < result.length; i++) {
            int left = data[i] & 255;
            if (left < 192) {
                result[length++] = (char) left;
            } else if (left < 224) {
                // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29, which is 0xE9.
                result[length++] = (char)((left & 31) << 6 | (char) (data[++i] & 63));
            } else if (i < result.length - 2) {
                // For example, 0xE2 0x82 0xAC gives (0x2 << 12) | (0x02 << 6) | 0x2C, which is
                // 0x20AC.
                result[length++] = (char)((left & 15) << 12 | (char)((data[++i] & 63) << 6) | (char) (data[++i] & 63));
            }
        }
        return new String(result, 0, length);
    }
    private static final long key4 = 102654061164102L;
}
