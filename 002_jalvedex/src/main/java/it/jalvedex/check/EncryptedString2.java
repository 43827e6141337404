/*
 * Wraps a non-null string as a binary tag holder. string() and toString() return the string, and
 * get() passes it to a codec's decode. A static initializer builds DES ciphers from the class key
 * to produce the message used when the constructor gets null and a factor that scales the hash
 * code. equals compares the wrapped strings unless RuntimeFlags.flagB() is set, in which case any
 * instance counts as equal. The constructor also calls FlagHolder.setFlags with an array of four
 * nulls when RuntimeFlags.flagA() is false.
 */
package it.jalvedex.check;

import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.nbt.api.BinaryTagHolder;
import it.jalvedex.lpx.lib.kyori.adventure.util.Codec;

/**
 * Holds a plain string value and hands it to a decoder on request.
 */
final class EncryptedString2 implements BinaryTagHolder {

    /**
     * The wrapped string, checked for null in the constructor before it is stored.
     */
    private final String value;

    @Override
    @NotNull public String string() { return value; }

    @Override
    @NotNull public <T, DX extends Exception> T get(@NotNull Codec<T, String, DX, ?> decoder) throws DX {
        // Any DX the codec throws reaches the caller unchanged.
        return decoder.decode(value);
    }

    @Override
    public String toString() { return value; }

    private static final long key = 56207810292773L;

    private static final String nullMessage;

    private static final long hashFactor;

    // Decrypts the null-check message and the hash factor with a DES key derived from the class key.
    static {
        try {
            int i = 1;
            int n = 7;
            int m = 8;
            int byteLen = 8;
            long justOnce = key ^ 0x64e4de47024cL;
            Cipher escape;
            Cipher cl = escape = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory wtf = SecretKeyFactory.getInstance("DES");
            // The key bytes are the mask in big-endian order: byte 0 is the top 8 bits, and byte i
            // is shifted left by i*8 then right by 56, so byte 7 is the lowest 8 bits.
            byte[] bytes = new byte[byteLen];
            bytes[ 0] = (byte) (int) (justOnce >>> 56);
            for (; i < byteLen; i++) {
                bytes[i] = (byte) (int) (justOnce << i * m >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is n + 1 = 8 zero bytes.
            cl.init(2, wtf.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[n + 1]));
            nullMessage = decodeUtf8(escape.doFinal("".getBytes("ISO-8859-1"))).intern();
            Cipher fix;
            Cipher fw = fix = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory lg = SecretKeyFactory.getInstance("DES");
            // The second cipher gets the same key bytes, built the same way.
            byte[] bt = new byte[byteLen];
            bt[0] = (byte) (int) (justOnce >>> 56);
            for (i = 1; i < byteLen; i++) {
                bt[i] = (byte) (int) (justOnce << i * m >>> 56);
            }
            fw.init(2, lg.generateSecret(new DESKeySpec(bt)), new IvParameterSpec(new byte[n + 1]));
            long k = 4366812544386246688L;
            byte[] hashed = fix.doFinal(new byte[]{});
            // Packs the first eight decrypted bytes into a long, big-endian; 16 * 3 is 48, and
            // hashed[n] is byte 7.
            hashFactor = (hashed[0] & 255L) << 56 | (hashed[1] & 255L) << 16 * 3 | (hashed[2] & 255L) << 40 | (hashed[3] & 255L) << 32 | (hashed[4] & 255L) << 24 | (hashed[5] & 255L) << 16 | (hashed[6] & 255L) << 8 | hashed[n] & 255L;
        } catch (Throwable rethrown) {
            // rethrow lets checked exceptions from the crypto calls leave the initializer without
            // wrapping.
            throw rethrow(rethrown);
        }
    }

    // Decodes a modified UTF-8 byte sequence of one to three bytes per character.
    private static String decodeUtf8(byte[] s) {
        char[] chars = new char[s.length];
        int len;
        int k = len = 0;
        while (k < chars.length) {
            // Lead bytes below 0xC0 map straight to one char.
            if ((s[k] & 255) < 192) {
                chars[len++] = (char) (s[k] & 255);
            } else if ((s[k] & 255) < 224) {
                // Two-byte form: the low 5 bits of the lead byte, then 6 bits of the next byte, so
                // 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                chars[len++] = (char) ((char) ((s[k] & 31) << 6) | (char) (s[++k] & 63));
            } else if (k < chars.length - 2) {
                // The three-byte form is read only when two more bytes remain; otherwise the lead
                // byte produces no char.
                chars[len++] = (char) ((char) ((s[k] & 15) << 12) | (char) ((s[++k] & 63) << 6) | (char) (s[++k] & 63));
            }
            k++;
        }
        // len is at most the byte count, because multi-byte forms advance k past their trailing
        // bytes.
        return new String(chars, 0, len);
    }

    EncryptedString2(String plain) {
        long namespace = key ^ 0x7b2dc1ea2e0bL;
        boolean flag = RuntimeFlags.flagA();
        boolean skip = flag;
        try {
            // A null plain throws a NullPointerException carrying nullMessage.
            this.value = Objects.requireNonNull(plain, nullMessage);
            if (!skip) {
                FlagHolder.setFlags(new String[4]);
            }
        } catch (CheckException rethrown) {
            throw asCheckException(rethrown);
        }
    }

    private static CheckException asCheckException(CheckException e) {
        return e;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public int hashCode() {
        long namespace = key ^ 0x4a727c25dea4L;
        // The cast takes only the low 32 bits of hashFactor, and the product wraps within int.
        return (int) hashFactor * value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        long namespace = key ^ 0x59ba2d5727afL;
        boolean flag = RuntimeFlags.flagB();
        boolean skip = flag;
        try {
            boolean result = obj instanceof EncryptedString2;
            // With flagB set, the values are not compared.
            if (skip) return result;
            if (result) return value.equals(((EncryptedString2) obj).value);
            return false;
        } catch (CheckException rethrow) {
            throw asCheckException(rethrow);
        }
    }
}
