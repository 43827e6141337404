/*
 * An IOException for parse failures that records where parsing failed and appends that position to
 * the message after a suffix. The suffix and serialVersionUID are decrypted at class load under a
 * DES key derived from KEY_SEED. The suffix goes through a padded cipher and a small UTF-8 style
 * decoder. The serial number goes through an unpadded cipher and is read as a big-endian long.
 */
package it.jalvedex.check;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ParseException extends IOException {
    private static final long serialVersionUID;
    private static final long KEY_SEED = 43519130623531L;
    private static final String suffix;
    private final CharSequence detail;
    private final int position;

    static {
        try {
            long key = KEY_SEED ^ 0x286d37e3cdefL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Interned, so every use shares one String instance.
            suffix = decode(cipher.doFinal("".getBytes("ISO-8859-1")))
                    .intern();

            // Unpadded mode, so the output is exactly the block bytes that are read as the serial
            // number.
            Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory longKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] longKeyBytes = new byte[8];
            longKeyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                longKeyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            longCipher.init(Cipher.DECRYPT_MODE, longKeyFactory.generateSecret(new DESKeySpec(longKeyBytes)), new IvParameterSpec(new byte[8]));
            byte[] plain = longCipher.doFinal(new byte[]{});
            // Big-endian: plain[0] becomes the most significant byte.
            serialVersionUID = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                    | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16 | (plain[6] & 0xffL) << 8
                    | plain[7] & 0xffL;
        } catch (Throwable thrown) {
            // Any failure aborts class initialization, so this exception type cannot be loaded at
            // all.
            throw rethrow(thrown);
        }
    }

    ParseException(final String message, final CharSequence detail, final int position) {
        super(message);
        this.detail = detail;
        this.position = position;
    }

    @Override
    public String getMessage() {
        // Example: message "bad" with position 5 gives "bad", then the suffix, then "5)".
        return super.getMessage() + suffix + position + ")";
    }

    // decodes one- to three-byte UTF-8 style sequences
    private static String decode(byte[] bytes) {
        int count = 0;
        int length;
        // Decoding never yields more chars than there are input bytes, so sizing by byte count is
        // enough; count tracks how many chars are filled.
        char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int value;
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                char combined = (char) (high | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            } else if (i < length - 2) {
                // 4 bits come from the lead byte and 6 from each of the next two. Example: 0xE2
                // 0x82 0xAC gives 0x20AC.
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                char combined = (char) (middle | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            }
        }
        return new String(chars, 0, count);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
