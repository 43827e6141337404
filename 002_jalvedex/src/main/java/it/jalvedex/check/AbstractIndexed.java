/*
 * Provides a static bounds check whose failure message starts with a prefix decrypted once when
 * the class initializes. The static initializer turns the key constant into an eight-byte DES key,
 * decrypts with CBC and PKCS5 padding, and converts the bytes with decodeUtf8. checkIndex consults
 * the reporter registry before comparing the index with the limit.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

abstract class AbstractIndexed extends IndexedBase implements Sized {
    /**
     * Mixed with a second constant in the static initializer to form the 64-bit value whose bytes
     * become the DES key.
     */
    private static final long key = 64224089481001L;

    /**
     * Message prefix for IndexOutOfBoundsException, assigned once in the static initializer and
     * interned.
     */
    private static final String prefix;

    // Decodes modified UTF-8 bytes into a string
    private static String decodeUtf8(byte[] bytes) {
        char[] buf = new char[bytes.length];
        int cptr, bptr;
        int b;
        cptr = 0;
        bptr = 0;
        int len = bytes.length;

        while (bptr < len) {

            // Bytes below 0xC0 map straight to a char, so single-byte characters and stray
            // continuation bytes both pass through unchanged.
            if ((b = 0xff & bytes[bptr]) < 0xC0)
                buf[cptr++] = (char) b;
            else if (b < 0xE0) {
                // A lead byte from 0xC0 to 0xDF starts a two-byte sequence: its five payload bits
                // are shifted left six and ORed with the next byte's low six bits, e.g. 0xC3 0xA9
                // gives (0x03 << 6) | 0x29 = 0xE9.
                char cc = (char) (b & 0x1F);
                cc <<= 6;
                cc |= (char) (bytes[++bptr] & 0x3F);
                buf[cptr++] = cc;
            } else if (bptr < len - 2) {
                char cc = (char) (b & 0x0F);
                cc <<= 12;

                char ccc = (char) (bytes[++bptr] & 0x3F);
                ccc <<= 6;
                cc |= ccc;

                cc |= (char) (bytes[++bptr] & 0x3F);
                buf[cptr++] = cc;
            }
            bptr++;
        }

        // cptr counts the chars produced, which never exceeds the byte count, so only the filled
        // part of the buffer becomes the string.
        return new String(buf, 0, cptr);
    }

    static {
        try {
            long k1 = key ^ 0x74e6866508deL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] data = new byte[8];
            // The key bytes are the value's eight bytes, most significant first: shifting left by
            // i*8 and then unsigned right by 56 isolates byte i.
            data[0] = (byte) (k1 >>> 56);
            for (int i = 1; i < 8; i++) {
                data[i] = (byte) ((k1 << (i * 8)) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(data);
            SecretKey secretKey = factory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivSpec);
            prefix = decodeUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable th) {
            // rethrow lets the original throwable leave the initializer unwrapped, and the JVM
            // then reports a non-Error as ExceptionInInitializerError.
            throw rethrow(th);
        }

    }

    static void checkIndex(final int index, final int limit) {
        PacketWrapper[] reporters = ReporterRegistry.getReporters();
        // Negative indexes are only rejected while reporters are present
        if ((reporters != null && index < 0) || (index >= limit)) {
            // The message is the decrypted prefix followed by the rejected index.
            throw new IndexOutOfBoundsException(prefix + index);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
