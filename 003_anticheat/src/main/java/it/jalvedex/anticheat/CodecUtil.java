/*
 * Static helpers that turn strings and bytes into text: a digit-wise XOR of two strings, a bit
 * string with the most significant bit first, a default-charset decode, and an MD5 hex digest of a
 * resource beside a class. Each method casts slots of an Object array. md5OfResource writes the
 * shared counter, and a nonzero counter changes how xorDecode and toBitString run.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class CodecUtil {

    public static int counter = 0;
    private static final String resourceSuffix;

    static {
        char[] chars = new char[]{};
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Each character is XORed with one of seven constants picked by its index modulo 7,
            // and the result is interned once at class load.
            chars[i] = (char) (c ^ switch (i % 7) {
                case 0 -> 97;
                case 1 -> 105;
                case 2 -> 107;
                case 3 -> 34;
                case 4 -> 61;
                case 5 -> 33;
                default -> 64;
            });
        }
        resourceSuffix = new String(chars).intern();
    }

    private CodecUtil() {

    }

    public static String xorDecode(Object[] params) {
        final String left = (String) params[0], right = (String) params[1];
        final long timestamp = (long) params[2];
        int xored = counter;
        final StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        try {
            // Characters are paired up to the length of the shorter string, and the decimal XOR of
            // their digit values is appended, so "35" and "16" give "23". A character that does
            // not parse as a byte throws NumberFormatException.
            while (i < Math.min(left.length(), right.length())) {
                if (timestamp > 0) {
                    int xor1 = Byte.parseByte("" + left.charAt(i));
                    int xor2 = Byte.parseByte(right.charAt(i) + "");
                    int xored1 = xor1 ^ xor2;
                    stringBuilder.append(xored1);

                    if (xored != 0) break;
                    i++;
                }

                if (xored != 0 && timestamp == 0) break;
            }
        } catch (RuntimeException exception) {
            throw exception;
        }
        return stringBuilder.toString();
    }

    public static String toBitString(Object[] params) {
        long timestamp = (long) params[0];
        byte[] bytes = ((String) params[1]).getBytes();
        StringBuilder bits = new StringBuilder();
        int tempXor = counter;

        outer:
        for (byte b : bytes) {
            int temp = b;
            // Shifting temp left while testing bit 128 emits each byte with the most significant
            // bit first, so 'A' (65) becomes 01000001.
            for (int i = 0; i < 8; i++, temp <<= 1) {
                int byte1;
                if (timestamp >= 0) {
                    if (tempXor != 0) break outer;
                    byte1 = (temp & 128) == 0 ? 0 : 1;
                } else {
                    byte1 = tempXor;
                }
                bits.append(byte1);

                if (tempXor == 0) continue;

                int next;
                do {
                    next = WrappedPacket.packetSerial + 1;
                    if (next == 0) break;
                } while (timestamp <= 0);
                if (next == 0) continue;
                WrappedPacket.packetSerial = next;
                break;
            }
            if (tempXor != 0) break;
        }

        return bits.toString();
    }

    public static String bytesToString(Object[] params) {
        byte[] buffer = (byte[]) params[0];
        return new String(buffer);
    }

    public static String md5OfResource(Object[] params) throws Exception {
        long timestamp = (long) params[0];
        Class startupClass = (Class) params[1];
        int serial = counter;
        String md5;
        // The resource is looked up relative to the given class under its simple name plus the
        // suffix, and the stream is closed after hashing.
        try (InputStream inputStream = startupClass.getResource(startupClass.getSimpleName() + resourceSuffix).openStream()) {
            md5 = DigestUtils.md5Hex(inputStream);
        }
        // With a positive timestamp, counter stays unchanged while packetSerial is 0 and otherwise
        // goes up by one. With a timestamp of zero or below, counter takes packetSerial's value.
        int next = WrappedPacket.packetSerial;
        if (timestamp > 0) {
            if (next == 0) {
                return md5;
            }
            next = serial + 1;
        }
        counter = next;
        return md5;
    }
}
