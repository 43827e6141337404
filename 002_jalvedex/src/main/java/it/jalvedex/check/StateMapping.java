/*
 * Identity mapping between state ids and ids: both conversions return their argument unchanged.
 * size reports a count fixed once at class load. The static initializer gets that count by
 * DES-decrypting bytes and packing eight of them into a long.
 */
package it.jalvedex.check;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StateMapping implements StateIdMapper {

    @Override
    public int size() {
        // The long is cast to int, so only its low 32 bits are reported.
        return (int) sizeMonitor;
    }

    @Override
    public int stateToId(int stateId) {
        return stateId;
    }

    @Override
    public int idToState(int id) {
        return id;
    }

    // Decrypts the mapping size
    static {
        try {
            // With NoPadding, the ciphertext length must be a multiple of eight bytes, and no
            // padding is removed after decryption.
            Cipher decipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] key = new byte[8];
            long k64 = StateMapping.key ^ 0x2ef6841aa7a5L;
            key[0] = (byte) (k64 >>> 56);
            // Splits k64 into eight bytes, most significant first, to form the DES key.
            for (int j = 1; j < 8; j++) key[j] = (byte) (k64 << j * 8 >>> 56);
            SecretKey desKey = factory.generateSecret(new DESKeySpec(key));
            decipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
            long anonLong = -7134418848628870276L;
            byte[] keyBits = decipher.doFinal(new byte[] {});
            // The first eight bytes are packed most significant first, e.g. seven zero bytes
            // followed by 0x01 give 1.
            sizeMonitor = ((long)((keyBits[0]) & 255) << 56) | ((long)((keyBits[1]) & 255) << 48) | ((long)((keyBits[2]) & 255) << 40) | ((long)((keyBits[3]) & 255) << 32) | ((long)((keyBits[4]) & 255) << 24) | ((long)((keyBits[5]) & 255) << 16) | ((long)((keyBits[6]) & 255) << 8) | ((long)((keyBits[7]) & 255));
        } catch (Throwable e) {
            // Any failure makes class initialization fail, so each later use of StateMapping
            // throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }
    private static final long key = 129982692633713L;
    /**
     * Assigned only in the static initializer.
     */
    private static final long sizeMonitor;
}
