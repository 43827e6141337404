/*
 * Abstract unchecked base for check failures: subclasses pass a message to the protected
 * constructor, and print writes an instance's stack trace to standard error. serialVersionUID is
 * produced at class load by DES-decrypting a block and reading eight bytes as a big-endian long;
 * any failure there is rethrown unwrapped and stops the class from initializing.
 */
package it.jalvedex.check;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;

public abstract class CheckException extends RuntimeException {
    private static final long serialVersionUID;

    // The serial version is decrypted from an 8-byte block at class load.
    static {
        try {
            long key = 0x598d4ea63f36L ^ 0x166ae446fdfeL;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            byte[] bytes = cipher.doFinal(new byte[]{});
            // bytes[0] lands in the top eight bits; masking with 0xffL stops sign extension, so a
            // byte of 0x80 adds 0x80 instead of setting all higher bits.
            serialVersionUID = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                    | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16 | (bytes[6] & 0xffL) << 8
                    | bytes[7] & 0xffL;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static void print(@NotNull final CheckException checkException) {
        checkException.printStackTrace();
    }

    protected CheckException(final String message) {
        super(message);
    }

    /**
     * T is inferred as RuntimeException, so the static block can rethrow checked throwables
     * without wrapping.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
