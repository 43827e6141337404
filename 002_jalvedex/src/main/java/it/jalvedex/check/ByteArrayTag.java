/*
 * Wraps a byte array as an NBT byte-array tag that compares and hashes by array contents and
 * copies deeply. Its string form frames the contents with a prefix that the static block decrypts
 * once at class load, using DES with a key derived from a fixed seed, then decodes locally.
 */
package it.jalvedex.check;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ByteArrayTag extends Tag {

    /**
     * Held by reference, so the caller's array and the one from getValue are the same storage;
     * mutating it later changes equals and hashCode results.
     */
    protected final byte[] bytes;

    public ByteArrayTag(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public NBTType<ByteArrayTag> getType() {
        return NBTType.BYTE_ARRAY;
    }

    public byte[] getValue() {
        return this.bytes;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ByteArrayTag tag = (ByteArrayTag) object;
        return Arrays.equals(this.bytes, tag.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    @Override
    public ByteArrayTag copy() {
        // A fresh array of equal length means the copy and the original no longer share storage;
        // an empty array copies to another empty one.
        final byte[] bytes = new byte[this.bytes.length];
        System.arraycopy(this.bytes, 0, bytes, 0, this.bytes.length);
        return new ByteArrayTag(bytes);
    }

    @Override
    public String toString() {
        return prefix + Arrays.toString(this.bytes) + ")";
    }

    private static final long seed;
    /**
     * Prefix of the string representation, decrypted once when the class loads.
     */
    private static final String prefix;

    static {
        try {
            seed = 66751921813232L;
            // Key bytes are the long taken most significant byte first: 0x0102030405060708 gives
            // 01 through 08, each step shifting the wanted byte to the top and then down to the
            // low eight bits.
            long key = seed ^ 0x321f655baf5L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << 8 * i >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each char of the literal becomes one byte, which is decrypted in CBC mode with an
            // all-zero IV, then decoded and interned.
            prefix = decodeModifiedUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Decodes one-, two- and three-byte sequences: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9, and E2
     * 82 AC gives (0x2 << 12) | 0xAC = 0x20AC; a three-byte lead with fewer than two bytes after
     * it adds no char.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int di = 0;
        int length = bytes.length;
        char[] value = new char[length];
        for (int i = 0; i < length; i++) {
            int ch = 0xff & bytes[i];
            if (ch < 0xC0) {
                value[di++] = (char) ch;
            } else if (ch < 0xE0) {
                char cp2 = (char) (ch & 0x1f);
                char cp3 = (char) (bytes[++i] & 0x3f);
                value[di++] = (char) ((cp2 << 6) | cp3);
            } else if (i < length - 2) {
                char cp1 = (char) (ch & 0xf);
                char cp2 = (char) (bytes[++i] & 0x3f);
                char cp3 = (char) ((cp2 << 6) | (bytes[++i] & 0x3f));
                value[di++] = (char) ((cp1 << 12) | cp3);
            }
        }
        return new String(value, 0, di);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
