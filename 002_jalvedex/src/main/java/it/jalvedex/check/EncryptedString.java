/*
 * Builds an exception whose message is a fixed prefix followed by the text of a Component, with
 * the prefix and the serial version recovered at class load by DES-CBC decryption. The static
 * block builds an 8-byte DES key from a masked long, decrypts and interns the prefix, then
 * decrypts eight bytes and packs them into the serial version. Any failure is rethrown unchecked,
 * so class initialization fails.
 */
package it.jalvedex.check;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class EncryptedString extends CheckException {

    private static final long serialVersionUID;

    private static final long key;

    private static final String decrypted;

    // Decrypts the message prefix and the serial version at class load
    static {
        try {
            key = 23583019986704L;
            byte[] bytes = new byte[8];
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            long keyLong = key ^ 0x38554bbffb91L;
            // Byte i of the key is byte i of the masked long in big-endian order: shifting left by
            // i*8 and then unsigned right by 56 isolates it, so for 0x0102030405060708 and i=1 the
            // result is 0x02.
            bytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (keyLong << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(bytes);
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(desKeySpec),
                    new IvParameterSpec(new byte[8]));
            decrypted = decodeModifiedUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
            cipher = Cipher.getInstance("DES/CBC/NoPadding");
            secretKeyFactory = SecretKeyFactory.getInstance("DES");
            keyLong = key ^ 0x38554bbffb91L;
            bytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (keyLong << i * 8 >>> 56);
            }
            desKeySpec = new DESKeySpec(bytes);
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(desKeySpec),
                    new IvParameterSpec(new byte[8]));
            byte[] encodedBytes = new byte[0];
            byte[] longBytes = cipher.doFinal(encodedBytes);
            // Each byte is masked with 0xffL before shifting so a negative byte such as -1 adds
            // only 0xff and does not sign-extend into the higher bits.
            serialVersionUID = (longBytes[0] & 0xffL) << 56 | (longBytes[1] & 0xffL) << 48 | (longBytes[2] & 0xffL) << 40 | (longBytes[3] & 0xffL) << 32 | (longBytes[4] & 0xffL) << 24 | (longBytes[5] & 0xffL) << 16 | (longBytes[6] & 0xffL) << 8 | longBytes[7] & 0xffL;
        } catch (Throwable e) {
            // Writing throw here lets the compiler see the block end abruptly, which keeps the
            // final fields definitely assigned.
            throw rethrow(e);
        }
    }

    /**
     * String concatenation appends par1 through its string form, or "null" when par1 is null.
     */
    EncryptedString(Component par1) {
        super(decrypted + par1);
        long keyLong = key ^ 0x5168375c914aL;
    }

    private static String decodeModifiedUtf8(byte[] bytes) {
        int pos = 0;
        // The byte count bounds the char count because every char uses at least one byte, and pos
        // gives the real length.
        char[] chars = new char[bytes.length];
        int length = bytes.length;

        for (int bi = 0; bi < length; bi++) {
            // For example, 0xC3 0xA9 decodes as (0x03 << 6) | 0x29 = 0xE9.
            int current = bytes[bi] & 0xFF;
            if (current < 0xc0) {
                chars[pos++] = (char) current;
            } else if (current < 0xe0) {
                chars[pos++] = (char) (((current & 0x1f) << 6) | (bytes[++bi] & 0x3f));
            } else if (bi < length - 2) {
                chars[pos++] = (char) (((current & 0xf) << 12) | ((bytes[++bi] & 0x3f) << 6) | (bytes[++bi] & 0x3f));
            }
        }

        return new String(chars, 0, pos);
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, propagate without being
     * declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
