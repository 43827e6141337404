/*
 * Supplies an allocator that refuses every allocation: newInstance throws
 * UnsupportedOperationException whose message is a prefix followed by the requested class. The
 * static initializer decrypts the prefix with DES, decodes it from modified UTF-8 and interns it
 * before any call.
 */
package it.jalvedex.check;

import com.google.gson.internal.UnsafeAllocator;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class UnsupportedInstantiator extends UnsafeAllocator {

    private static final String prefix;
    private static final long key;

    static {
        try {
            key = 2543424306048L;
            long seed = key ^ 0x3da896664c4bL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            int i = 0;
            // Key bytes are seed's bytes from most significant down; each pass shifts the next
            // byte to the top and then down into the low eight bits.
            keyBytes[i++] = (byte)(seed >>> 56);
            while (i < 8) {
                keyBytes[i] = (byte)(seed << i++ * 8 >>> 56);
            }
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            prefix = decodeModifiedUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public <T> T newInstance(final Class<T> clazz) {
        long seed = key ^ 0x65750d8af95aL;
        throw new UnsupportedOperationException(prefix + clazz);
    }

    private static String decodeModifiedUtf8(byte[] bs) {
        int count = 0;
        int length;
        char[] chars = new char[length = bs.length];
        for (int index = 0; index < length; index++) {
            int unit;
            // Bytes below 192, including continuation bytes seen alone, are copied directly as
            // chars.
            if ((unit = 0xff & bs[index]) < 192) {
                chars[count++] = (char)unit;
            } else if (unit < 224) {
                char high = (char)((char)(unit & 0x1f) << 6);
                index++;
                chars[count++] = (char)(high | (char)(bs[index] & 0x3f));
            } else if (index < length - 2) {
                char high = (char)((char)(unit & 0xf) << 12);
                index++;
                char middle = (char)(high | (char)(bs[index] & 0x3f) << 6);
                index++;
                chars[count++] = (char)(middle | (char)(bs[index] & 0x3f));
            }
        }
        // count can end below length, because each multi-byte sequence yields a single char.
        return new String(chars, 0, count);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
