/*
 * Pulls an integer out of text using a regex compiled once in the static initializer from
 * DES-decrypted bytes. extractInt parses each match with Integer.parseInt and picks either the
 * first or the last parsable match. The choice depends on the caller's key and on the static
 * fallback field, which any caller can set. Because extractInt itself may set fallback to "", one
 * call can change how later calls pick a match.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NumberParser {
    private static final Pattern numberPattern;
    /**
     * Shared by all calls and not synchronized. Null selects last-match mode in extractInt when
     * the key is positive.
     */
    private static String fallback;
    private static final long mask;

    // Decrypts the number pattern with a DES key derived from the class mask.
    static {
        try {
            mask = 11633356587129L;
            // The DES key is split into bytes big-endian, the same way the other classes here
            // derive theirs.
            long desKey = mask ^ 0x31d4c2c986e5L;
            if (getFallback() != null) {
                setFallback("");
            }
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            numberPattern = Pattern.compile(decodeUtf8(cipher.doFinal(""
                    .getBytes("ISO-8859-1"))).intern());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only static members exist, so no instances are made.
     */
    private NumberParser() {

    }

    /**
     * Extracts an integer from the text in args[0].
     *
     * @return the parsed integer, or -1 if none is found
     */
    public static int extractInt(Object[] args) {
        // The text must be non-null, because Pattern#matcher throws on null input.
        String text = (String) args[0];
        long key = (long) args[1];
        // Only the sign of this XOR result is used: a positive value enables last-match mode.
        key = key ^ mask;
        String state = getFallback();
        Matcher matcher = numberPattern.matcher(text);
        // Stays -1 unless last-match mode records a match, so -1 means no usable match.
        int last = -1;
        int result;
        while (true) {
            if (!matcher.find()) {
                result = last;
                break;
            }
            try {
                result = Integer.parseInt(matcher.group());
                // With a positive key and a null fallback, scanning continues and each parsed
                // match overwrites last. If the pattern yields matches 12 and then 345, the call
                // returns 345. Otherwise the loop breaks and the first match wins.
                if (key > 0 && state == null) {
                    last = result;
                    continue;
                }
            } catch (NumberFormatException e) {
                // A match that overflows int is skipped while fallback is null. Otherwise the call
                // returns the last value recorded, usually -1.
                if (state == null) continue;
                result = last;
            }
            break;
        }

        try {
            // A positive key may set fallback to "", switching later calls to first-match mode.
            if (key > 0 && PacketWrapper.TY() == null)
                setFallback("");
            return result;
        } catch (NumberFormatException e) {
            throw setup1(e);
        }
    }

    public static void setFallback(String value) {
        fallback = value;
    }

    public static String getFallback() {
        return fallback;
    }

    /**
     * Returns its argument unchanged so a caller can throw it.
     */
    private static NumberFormatException setup1(NumberFormatException a) {
        return a;
    }

    // Decodes modified UTF-8 bytes into a string.
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int index = 0; index < length; index++) {
            int value;
            if ((value = 0xff & bytes[index]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                index++;
                char decoded = (char) (high | (char) (bytes[index] & 0x3f));
                chars[count++] = decoded;
            } else if (index < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
                index++;
                char decoded = (char) (middle | (char) (bytes[index] & 0x3f));
                chars[count++] = decoded;
            }
        }
        return new String(chars, 0, count);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
