/*
 * Creates empty EnumSet instances for Gson object construction, taking the enum class from the
 * declared type, and builds exception messages from DES-encrypted text. A static initializer
 * decrypts a packed string table into encodedStrings. decryptString then derives a slot and a DES
 * key from its two arguments, decrypts that entry, caches it in decodedStrings and returns it.
 * decodeUtf8 turns the decrypted bytes into characters, and sneakyThrow lets checked failures
 * escape unchecked.
 */
package it.jalvedex.check;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class EnumSetConstructor implements ObjectConstructor {

    /**
     * The declared target type, either a plain class used directly or a parameterized type whose
     * first argument names the enum.
     */
    final Type type;
    final ConstructorConstructor checkManager;

    EnumSetConstructor(ConstructorConstructor checkManager, Type type) {
        this.checkManager = checkManager;
        this.type = type;
    }

    @Override
    public Object construct() {
        // Each decryptString call gets a constant XORed with this value, so the slot and DES key
        // it derives depend on stringKey.
        long key = stringKey ^ 0x76226f923301L;
        int[] flags = CheckManager2.getFlags();
        Type type = this.type;
        // without flags the declared type is used as the enum class directly
        if (flags == null) {
            return EnumSet.noneOf((Class) type);
        }
        // For a parameterized type the first type argument is used, so EnumSet<Color> yields an
        // empty set of Color; a type variable or wildcard there is not a Class and reaches the
        // exception below.
        if (type instanceof ParameterizedType) {
            type = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (type instanceof Class) {
                return EnumSet.noneOf((Class) type);
            } else {
                throw new PacketException(decryptString(26416, 0x6cdb21e40287fd25L ^ key) + this.type.toString());
            }
        } else {
            // With flags present, a type that is not parameterized is rejected, and the type's
            // text is appended to the decrypted message.
            throw new PacketException(decryptString(30808, 0x6e2e89c43745e24cL ^ key) + this.type.toString());
        }
    }

    private static final long stringKey;
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so each thread
     * reuses its own cipher objects.
     */
    private static final Map threadCiphers;

    static {
        try {
            stringKey = 126270821763003L;
            threadCiphers = new HashMap(13);
            long keyValue = stringKey ^ 0x3b463a27a313L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            // convert long to byte array
            byte[] key = new byte[8];
            // For a value of 0x0102030405060708 this yields bytes 01 through 08, because shifting
            // left by l*8 and then right by 56 isolates byte l.
            key[0] = (byte) (keyValue >>> 56);
            for (int l = 1; l < 8; l++) {
                key[l] = (byte) (keyValue << l * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            // each chunk is preceded by its length, the first one has a fixed length
            String[] strings = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            char chunkLength = '(';
            int offset = -1;
            while (true) {
                offset++;
                // offset first moves past the length character, then the next chunkLength
                // characters are read as ISO-8859-1, which maps each char to exactly one byte
                // before decryption.
                strings[count++] = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((offset += chunkLength) >= packedLength) {
                    break;
                }
                chunkLength = packed.charAt(offset);
            }
            encodedStrings = strings;
            decodedStrings = new String[2];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static String decryptString(int i, long j) {
        // The slot is i XOR the low 15 bits of j XOR a fixed mask, and it must land inside the
        // two-entry tables.
        int k = i ^ (int) (j & 0x7fffL) ^ 0x2eae;

        // Decryption runs only on the first request for a slot; later calls return the cached
        // text.
        if (decodedStrings[k] == null) {
            final String cipherKey = "DES";
            final String inputEncoding = "ISO-8859-1";
            final String encryptionAlgorithm = "DES/CBC/PKCS5Padding";
            Object[] objs = null;
            try {
                final Long id = Thread.currentThread().getId();
                objs = (Object[]) threadCiphers.get(id);
                // A Cipher keeps state between init and doFinal, so one set per thread is created
                // on first use and stored for reuse.
                if (objs == null) {
                    objs = new Object[] {
                            Cipher.getInstance(encryptionAlgorithm),
                            SecretKeyFactory.getInstance(cipherKey),
                            new IvParameterSpec(new byte[8])
                    };
                    threadCiphers.put(id, objs);
                }
            } catch (final Exception e) {
                throw new RuntimeException("", e);
            }

            // convert long to byte array
            byte[] key = new byte[8];
            key[0] = (byte) (j >>> 56);
            for (int l = 1; l < 8; l++) {
                key[l] = (byte) (j << l * 8 >>> 56);
            }

            DESKeySpec keySpec;
            SecretKey secretKey;
            try {
                keySpec = new DESKeySpec(key);
                secretKey = ((SecretKeyFactory) objs[1]).generateSecret(keySpec);
                ((Cipher) objs[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) objs[2]);
                byte[] inputBytes = encodedStrings[k].getBytes(inputEncoding);
                decodedStrings[k] = decodeUtf8(((Cipher) objs[0]).doFinal(inputBytes));
            } catch (final Exception e) {
                throw sneakyThrow(e);
            }
        }

        return decodedStrings[k];
    }

    private static String decodeUtf8(byte[] utf8) {
        int i = 0;
        int j = 0;
        int sl = utf8.length;
        char[] out = new char[sl];
        while (i < sl) {
            // Masking with 0xff makes the byte unsigned, so c >> 4 falls in 0 to 15.
            final int c = utf8[i] & 0xff;
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11: {
                    // bytes below 0xC0 are taken as they are
                    i++;
                    out[j++] = (char) c;
                    break;
                }
                case 12:
                case 13: {
                    // 110x xxxx 10xx xxxx
                    i += 2;
                    // For example, bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
                    out[j++] = (char) (((c & 0x1F) << 6) | (utf8[i - 1] & 0x3F));
                    break;
                }
                default: {
                    // 1110 xxxx 10xx xxxx 10xx xxxx, skipped when truncated
                    if (i < sl - 2) {
                        i += 3;
                        // For example, bytes E2 82 AC give (0x2 << 12) | (0x02 << 6) | 0x2C =
                        // 0x20AC.
                        out[j++] = (char) (((c & 0xF) << 12) |
                                        ((utf8[i - 2] & 0x3F) << 6) |
                                        ((utf8[i - 1] & 0x3F) << 0));
                    } else {
                        i++;
                    }
                }
            }
        }

        // out is sized to the byte count, an upper bound since each character uses at least one
        // byte, and only the first j characters are kept.
        return new String(out, 0, j);
    }

    // rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown and no value is ever
        // returned; callers write throw sneakyThrow(e) so the compiler sees the branch end.
        throw (T) thrown;
    }

}
