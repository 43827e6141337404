/*
 * NBT tag wrapping one string, with equality and hashing that accept null. toString puts a prefix
 * before the value. The static initializer builds that prefix once by DES-decrypting bytes and
 * running them through a modified UTF-8 decoder, so the class cannot load if that step fails.
 */
package it.jalvedex.check;

import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringTag extends Tag {

    protected final String value;

    public StringTag(String value) {
        this.value = value;
    }

    @Override
    public NBTType<StringTag> getType() {
        return NBTType.STRING;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StringTag stringTag = (StringTag) o;
        // Objects.equals lets two tags whose values are both null compare equal.
        return Objects.equals(value, stringTag.value);
    }

    @Override
    public int hashCode() {
        // Matches equals, including null, e.g. a null value hashes to 31.
        return Objects.hash(value);
    }

    @Override
    public StringTag copy() {
        // Returns the same instance rather than a new tag; its only field is a final String.
        return this;
    }

    @Override
    public String toString() {
        return prefix + value + ")";
    }

    private static final String prefix;

    // Decrypts the prefix used by toString
    static {
        try {
            Cipher decipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] key = new byte[8];
            long k64 = StringTag.key3 ^ 0x7e4fcb031614L;
            key[0] = (byte) (k64 >>> 56);
            // Splits k64 into eight bytes, most significant first, to form the DES key.
            for (int j = 1; j < 8; j++) key[j] = (byte) (k64 << j * 8 >>> 56);
            SecretKey desKey = factory.generateSecret(new DESKeySpec(key));
            decipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
            // ISO-8859-1 maps each char to one byte unchanged, and intern makes the prefix share
            // the string pool entry.
            prefix = decodeModifiedUtf84(decipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Decodes one-, two- and three-byte sequences into chars. The buffer has one char per input
     * byte because the output never has more chars than the input has bytes.
     */
    private static String decodeModifiedUtf84(byte[] data) {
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
    private static final long key3 = 135575870004202L;
}
