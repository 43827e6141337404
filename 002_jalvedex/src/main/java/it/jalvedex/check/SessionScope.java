/*
 * Holds a ClientDatabase and a TextFormat parent. The public constructor delegates to the private
 * one, which stores both only when Helper.currentState() is non-null. With no current state, the
 * fields stay null and parent is never checked. With a state but a null parent, it throws
 * IllegalStateException with a message decrypted once in the static initializer.
 */
package it.jalvedex.check;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextFormat;

final class SessionScope {
    ClientDatabase context;
    TextFormat parent;

    private SessionScope(final ClientDatabase database, final TextFormat parent) {
        if (Helper.currentState() == null) {
            // An early return leaves context and parent null, so users of a scope must allow for
            // unset fields.
            return;
        }
        if (parent != null) {
            this.context = database;
            this.parent = parent;
        } else {
            // errorMessage is already set here, because the static block runs before any
            // constructor.
            throw new IllegalStateException(errorMessage);
        }
    }

    SessionScope(final ClientDatabase database, final TextFormat parent, final Marker marker) {
        this(database, parent);
    }



    // ---------------------------------------------------------------------
    // Encrypted string constant.
    // ---------------------------------------------------------------------

    private static final long keySeed;
    private static final String errorMessage;

    static {
        try {
            keySeed = 108601760426340L;
            // The key is keySeed XORed with a fixed constant. It is split below, big-endian, into
            // the eight DES key bytes.
            final long key = keySeed ^ 0x149527f5b4faL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] b = new byte[8];
            b[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                b[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and CBC runs with an IV of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            // ISO-8859-1 turns each char into one byte for the cipher. The decoded message is
            // interned.
            errorMessage = decodeUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (final Throwable thrown) {
            // A failure here leaves the class uninitialised, so later uses of SessionScope throw
            // NoClassDefFoundError.
            throw rethrow(thrown);
        }
    }

    /**
     * The same reduced UTF-8 decoder as in ObjectiveBuilder: one char per 1-, 2- or 3-byte unit,
     * never longer than the input.
     */
    private static String decodeUtf8(final byte[] src) {
        final char[] out = new char[src.length];
        int o = 0;
        for (int i = 0, len = src.length; i < len; ++i) {
            final int c = src[i] & 0xFF;
            if (c < 192) {
                out[o++] = (char)c;
                // ASCII (or invalid lead byte, passed through as-is).
            } else if (c < 224) {
                // 2-byte sequence: 110xxxxx 10xxxxxx -> up to U+07FF.
                out[o++] = (char)(((c & 0x1F) << 6) | (src[++i] & 0x3F));
            } else if (i < len - 2) {
                // 3-byte sequence: 1110xxxx 10xxxxxx 10xxxxxx.
                out[o++] = (char)(((c & 0xF) << 12) | ((src[++i] & 0x3F) << 6) | (src[++i] & 0x3F));
            }
            // A three-byte lead too close to the end is dropped.
        }
        return new String(out, 0, o);
    }

    /**
     * Rethrows the throwable without wrapping. The RuntimeException return type lets the static
     * block write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
