/*
 * Builds an array indexed by JsonToken ordinal that maps Gson token kinds to small integer codes.
 * Five tokens get the fixed codes 1 to 5, NULL gets a value decrypted from an embedded DES block,
 * and any other token keeps the array default of 0.
 */
package it.jalvedex.check;

import com.google.gson.stream.JsonToken;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class TokenTypeMap {

    static {
        try {
            // The value stored for NULL is decrypted from an embedded block
            long key = 0x3d8554777206L ^ 0x2fe746b8143fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            byte[] decrypted = cipher.doFinal(new byte[]{});
            // The first eight decrypted bytes are assembled big-endian into a long. The cast at
            // the NULL entry keeps only its low 32 bits.
            long nullTokenValue = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48 | (decrypted[2] & 0xffL) << 40
                    | (decrypted[3] & 0xffL) << 32 | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16
                    | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;

            // The array is sized from the runtime JsonToken enum, so every ordinal present at run
            // time has a slot.
            int[] map = new int[JsonToken.values().length];

            // Each assignment is guarded separately, so a JsonToken constant that is missing at
            // run time raises NoSuchFieldError only for its own entry and the rest are still
            // filled.
            try {
                map[JsonToken.BEGIN_ARRAY.ordinal()] = 1;
            } catch (NoSuchFieldError ignored) {
            }

            try {
                map[JsonToken.BEGIN_OBJECT.ordinal()] = 2;
            } catch (NoSuchFieldError ignored) {
            }

            try {
                map[JsonToken.STRING.ordinal()] = 3;
            } catch (NoSuchFieldError ignored) {
            }

            try {
                map[JsonToken.NUMBER.ordinal()] = 4;
            } catch (NoSuchFieldError ignored) {
            }

            try {
                map[JsonToken.BOOLEAN.ordinal()] = 5;
            } catch(NoSuchFieldError ignored) {
            }

            try {
                map[JsonToken.NULL.ordinal()] = (int) nullTokenValue;
            } catch(NoSuchFieldError ignored) {
            }
            tokenIndex = map;
        } catch (Throwable thrown) {
            // Rethrows checked cryptographic exceptions unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Assigned only at the end of the static initializer, after every entry is set.
     */
    static final int[] tokenIndex;

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
