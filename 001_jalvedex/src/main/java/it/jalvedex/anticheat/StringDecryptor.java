/*
 * Builds two interned String constants once, in the static initialiser, by DES-decrypting chunks
 * of an embedded string in CBC mode with PKCS5 padding, using a key taken from the bytes of a
 * long. Each chunk is decoded by decodeUtf8 and stored in order, first into decryptedFirst, then
 * decryptedSecond. Any failure is rethrown unchanged through sneakyThrow, so the class fails to
 * initialise.
 */
package it.jalvedex.anticheat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor {
    // Decrypts the two string constants with a DES key derived from a long
    static {
        try {
            long k = 0x4eb46af7102L ^ 0x6fad8b815ce4L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

            byte[] b = new byte[8];

            // The key bytes are k in big-endian order: byte i is shifted to the top, then down by
            // 56 bits.
            b[0] = (byte) (k >>> 56);

            for (int i = 1; i < 8; i++) {
                b[i] = (byte) ((k << i * 8) >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(b);
            SecretKey key = skf.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            String[] foo = new String[2];

            int j = 0;

            String str1 = "";
            int length = str1.length();
            char c = ' ';
            int k2 = -1;

            // The first chunk is 32 chars, the value of ' '; after each chunk the char at the
            // current position gives the next chunk's length, and k2++ steps past it. Example:
            // chars 0 to 31 form chunk one, and if char 32 has value 16, chunk two is chars 33 to
            // 48.
            while (true) {
                k2++;
                byte[] tmp = str1.substring(k2, k2 + c).getBytes("ISO-8859-1");

                byte[] dec = cipher.doFinal(tmp);

                String deciphered = decodeUtf8(dec).intern();

                foo[j++] = deciphered;

                if ((k2 += c) >= length) {
                    break;
                }

                c = str1.charAt(k2);
            }

            decryptedFirst = foo[0];
            decryptedSecond = foo[1];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static final String decryptedSecond;
    public static final String decryptedFirst;


    private StringDecryptor() {}


    /**
     * Decodes bytes holding up to three bytes per character into a {@code String}.
     *
     * @param bytes The encoded bytes.
     */
    private static String decodeUtf8(byte[] bytes) {
        // Output is never longer than the input, so bytes.length chars suffices. Example: C3 A9
        // gives (0x03 << 6) | 0x29 = 0xE9.
        char[] decoded = new char[bytes.length];
        int i, j = 0;
        i = 0;
        for (int len = bytes.length; i < len; i += 1) {
            int b;
            // Bytes below 0xC0, continuation bytes included, become one char each; 0xE0 and above
            // are decoded only when two more bytes follow, otherwise skipped.
            if ((b = 0xFF & bytes[i]) < 0xC0) {
                // 0x00..0xBF
                decoded[j++] = (char) b;
            } else if (b < 0xE0) {
                // 0xC0..0xDF
                decoded[j++] = (char) ((0x1F & b) << 6 | 0x3F & bytes[i += 1]);
            } else if (i < bytes.length - 2) {
                decoded[j++] = (char) ((0xF & b) << 12 | (0x3F & bytes[i += 1]) << 6
                        | 0x3F & bytes[i += 1]);
            }

            // Discard all other unexpected bytes
        }
        return new String(decoded, 0, j);
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable leaves unwrapped;
     * the method never returns, and its return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
