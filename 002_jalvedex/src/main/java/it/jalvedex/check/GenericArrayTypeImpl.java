/*
 * Serializable GenericArrayType that keeps its component type in Gson's canonical form. When
 * TypeFlags holds an array, equality defers to GsonTypes.equals; hashCode uses only the
 * component's hash, and toString prints the component through GsonTypes and appends a suffix. The
 * static block decrypts that suffix once at class load, and a failure there is rethrown and blocks
 * class initialization.
 */
package it.jalvedex.check;

import com.google.gson.internal.GsonTypes;

import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class GenericArrayTypeImpl implements GenericArrayType, Serializable {

    private final Type componentType;

    /**
     * An explicit value, so serialization does not rely on a default UID computed from the class's
     * members.
     */
    private static final long serialVersionUID = 0L;

    private static final long SEED = 101347327590136L;
    private static final String SUFFIX;

    // Decrypts the suffix appended by toString().
    static {
        try {
            long key = SEED ^ 0x6155939fc2cL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Big-endian split of the key into eight bytes, as in the other string tables.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // ISO-8859-1 turns each char into the byte of the same value, giving raw ciphertext;
            // intern shares the decoded suffix.
            SUFFIX = decode(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public GenericArrayTypeImpl(Type componentType) {
        // Canonicalised once here, so equals, hashCode and toString all work on the canonical
        // form.
        this.componentType = GsonTypes.canonicalize(componentType);
    }

    @Override
    public Type getGenericComponentType() {
        return componentType;
    }

    @Override
    public boolean equals(Object o) {
        int[] flags = TypeFlags.get();
        boolean isArrayType = o instanceof GenericArrayType;
        if (flags == null) {
            return isArrayType;
        }
        return isArrayType && GsonTypes.equals(this, (GenericArrayType) o);
    }

    @Override
    public int hashCode() {
        return componentType.hashCode();
    }

    @Override
    public String toString() {
        // SUFFIX is fixed at class load, so toString performs no decryption.
        return GsonTypes.typeToString(componentType) + SUFFIX;
    }

    // Modified UTF-8 style decoding of the decrypted bytes.
    private static String decode(final byte[] blz) {
        // Same decoding as BlockedCommandCheck: bytes below 0xC0 pass through, 0xC0 to 0xDF start
        // two-byte forms and 0xE0 and above three-byte forms; 0x41 gives 'A', and pos counts the
        // chars kept.
        int pos = 0;
        final char[] chars = new char[blz.length];

        for (int i = 0; i < blz.length; i++) {
            int c1 = blz[i] & 0xFF;

            if (c1 < 0xC0) {
                chars[pos++] = (char) c1;
            } else if (c1 < 0xE0) {
                c1 &= 0x1F;
                chars[pos++] = (char) (((char) (c1 << (char) 6)) | ((char) (blz[++i] & (char) 0x3F)));
            } else {
                if (i < blz.length - 2) {
                    c1 &= 0x0F;
                    chars[pos++] = (char) (((char) (c1 << (char) 12)) | ((char) ((blz[++i] & (char) 0x3F) << (char) 6)) | ((char) (blz[++i] & (char) 0x3F)));
                }
            }
        }
        return new String(chars, 0, pos);
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
