/*
 * Parses JSON text into a Gson JsonElement tree, and decrypts its own message strings only when
 * they are first needed. parse(String) wraps the text in a StringReader. parse(Reader) builds a
 * JsonReader. Both end in parse(JsonReader), which reads one value leniently through Gson's
 * Streams. The Reader path then checks that nothing follows that value unless
 * ParserFlags.current() is nonzero, and maps reader failures to JsonSyntaxException or
 * PacketException. The static block must fill ENCRYPTED_STRINGS before unwrapString can decrypt an
 * entry by index and keep it in STRING_CACHE.
 */
package it.jalvedex.check;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class JsonParser {
    /**
     * Each method XORs SEED with its own constant to form the keys it passes to unwrapString, so
     * changing SEED changes every derived index and DES key at once.
     */
    private static final long SEED;
    private static final String[] ENCRYPTED_STRINGS;
    /**
     * Runs parallel to ENCRYPTED_STRINGS; a null slot means that string has not been decrypted
     * yet.
     */
    private static final String[] STRING_CACHE;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV. A Cipher keeps state
     * between init and doFinal, so each thread reuses its own set instead of building a new one
     * per lookup.
     */
    private static final Map CIPHERS;

    static {
        try {
            SEED = 55237429059240L;
            CIPHERS = new HashMap<>(13);
            long key = SEED ^ 0x39b71262f284L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first. For key
            // 0x0102030405060708, byte 0 is 0x01, and for i = 1 the left shift by 8 drops the top
            // byte so the right shift by 56 leaves 0x02.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the eight-byte IV here matches the one
            // unwrapString caches per thread.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[5];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            char chunkLength = '0';
            int offset = -1;
            // Each chunk is preceded by its length; a second data set follows the first
            outer: while (true) {
                offset++;
                // The char before each chunk holds that chunk's length, so offset is first moved
                // past it and the slice then covers exactly chunkLength chars.
                String chunk = data.substring(offset, offset + chunkLength);
                int state = -1;
                while (true) {
                    // ISO-8859-1 maps each char 0 to 255 to one byte of the same value, so the
                    // ciphertext kept in a String comes back byte for byte. Interning lets equal
                    // constants share one instance.
                    String value = unwrapBytes(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        // State 0 means the second data set is being read; when it runs out, the
                        // whole loop ends.
                        case 0:
                            decoded[count++] = value;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                break;
                            }
                            break outer;
                        // State -1 covers the first data set; when it runs out, the variables are
                        // reset to the second set and decoding continues into the same decoded
                        // array.
                        default:
                            decoded[count++] = value;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                continue outer;
                            }
                            data = "";
                            length = ""
                                    .length();
                            chunkLength = '0';
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    state = 0;
                }
            }
            ENCRYPTED_STRINGS = decoded;
            // Sized like decoded, so every index that unwrapString can compute has a cache slot.
            STRING_CACHE = new String[5];
        } catch (Throwable thrown) {
            // Any failure, including the checked exceptions of the crypto API, escapes the
            // initializer unchanged. Class loading then fails, with non-Error values wrapped in
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    public JsonElement parse(String json) throws JsonSyntaxException {
        return parse(new StringReader(json));
    }

    public JsonElement parse(Reader reader) throws PacketException, JsonSyntaxException {
        long key = SEED ^ 0x459a609984a1L;
        // A nonzero flag returns the tree without looking for trailing content.
        int flag = ParserFlags.current();
        try {
            // The new JsonReader starts strict. parse(JsonReader) restores that setting in its
            // finally block, so the trailing peek below runs strictly.
            JsonReader jsonIn = new JsonReader(reader);
            JsonElement jsonTree = this.parse(jsonIn);
            MalformedJsonException failure;
            checked: {
                MalformedJsonException pending;
                try {
                    JsonElement jsonTree2 = jsonTree;
                    if (flag != 0) {
                        return jsonTree2;
                    }
                    try {
                        // For a JsonNull result, no trailing-token check is made.
                        if (!jsonTree2.isJsonNull()) {
                            try {
                                // Extra content after the first value either fails this comparison
                                // or makes peek throw MalformedJsonException; both end as
                                // JsonSyntaxException.
                                if (jsonIn.peek() != JsonToken.END_DOCUMENT) {
                                    throw new JsonSyntaxException(unwrapString(7501, 0x13dd51f19400fd56L ^ key));
                                }
                            } catch (MalformedJsonException malformedJsonException) {
                                failure = malformedJsonException;
                                // The stored exception leaves the labelled block and is thrown at
                                // the end, so it reaches the MalformedJsonException catch below.
                                break checked;
                            }
                        }
                        jsonTree2 = jsonTree;
                        return jsonTree2;
                    } catch (MalformedJsonException malformedJsonException) {
                        pending = malformedJsonException;
                    }
                } catch (MalformedJsonException malformedJsonException) {
                    try {
                        throw JsonParser.unwrap(malformedJsonException);
                    } catch (MalformedJsonException rethrown) {
                        pending = rethrown;
                    }
                }
                try {
                    throw JsonParser.unwrap(pending);
                } catch (MalformedJsonException rethrown) {
                    failure = rethrown;
                }
            }
            // unwrap returns its argument, so this throws the same exception object.
            throw JsonParser.unwrap(failure);
        }
        catch (MalformedJsonException jsonSyntaxException) {
            throw new JsonSyntaxException(jsonSyntaxException);
        }
        catch (IOException iOException) {
            // Other reader I/O failures are rethrown as PacketException, with the cause kept.
            throw new PacketException(iOException);
        }
        catch (NumberFormatException numberFormatException) {
            // Failed number conversion is reported as JsonSyntaxException rather than escaping
            // unchecked.
            throw new JsonSyntaxException(numberFormatException);
        }
    }

    public JsonElement parse(JsonReader jsonIn) throws PacketException, JsonSyntaxException {
        long key = SEED ^ 0x2ef326c0bc4L;
        // Saves the caller's setting so the finally block can put it back.
        boolean lenient = jsonIn.isLenient();
        jsonIn.setLenient(true);
        try {
            JsonElement jsonTree = Streams.parse(jsonIn);
            return jsonTree;
        }
        catch (StackOverflowError stackOverflowError) {
            JsonParseException jsonReadException = new JsonParseException(JsonParser.unwrapString(15077, 0x5e7ab10b5c6e5599L ^ key) + jsonIn + JsonParser.unwrapString(7617, 0x2fb88aba1eb872baL ^ key), stackOverflowError);
            throw jsonReadException;
        }
        catch (OutOfMemoryError outOfMemoryError) {
            JsonParseException jsonReadException = new JsonParseException(JsonParser.unwrapString(17854, 0x167bf67a765aac1L ^ key) + jsonIn + JsonParser.unwrapString(18385, 0x730de6254bcfa8acL ^ key), outOfMemoryError);
            throw jsonReadException;
        }
        finally {
            // Runs on success and on every failure path, so the caller's reader keeps its own
            // leniency.
            jsonIn.setLenient(lenient);
        }
    }

    /**
     * Identity helper; throw unwrap(e) rethrows e itself.
     */
    private static MalformedJsonException unwrap(MalformedJsonException exception) {
        return exception;
    }

    // Decodes a modified UTF-8 byte sequence into a string
    private static String unwrapBytes(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int value;
            // Values below 0xC0 become one char of the same value.
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. A following byte must
                // be present.
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                char decoded = (char) (high | (char) (bytes[i] & 0x3f));
                chars[count++] = decoded;
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                char decoded = (char) (middle | (char) (bytes[i] & 0x3f));
                chars[count++] = decoded;
            }
        }
        // count can be smaller than length when multi-byte sequences merged, so only the filled
        // prefix is used.
        return new String(chars, 0, count);
    }

    // Decrypts a string constant on first use and caches it
    private static String unwrapString(int id, long key) {
        try {
            // The caller's key has already mixed SEED with a method constant; XORing its low 15
            // bits with id and a fixed mask yields the array index.
            int index = id ^ (int) (key & 0x7fffL) ^ 0x3a13;
            if (STRING_CACHE[index] == null) {
                Object[] cached;
                try {
                    // The thread id selects this thread's cipher set, and a missing set is created
                    // and stored once.
                    Long threadId = Thread.currentThread().getId();
                    cached = (Object[]) CIPHERS.get(threadId);
                    if (cached == null) {
                        cached = new Object[3];
                        cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cached[1] = SecretKeyFactory.getInstance("DES");
                        cached[2] = new IvParameterSpec(new byte[8]);
                        CIPHERS.put(threadId, cached);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                // Uses the same most-significant-first byte split as the static block, applied to
                // the per-call key.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (int) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
                ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
                byte[] bytes = ENCRYPTED_STRINGS[index].getBytes("ISO-8859-1");
                // The result is stored so later calls with the same index skip decryption.
                STRING_CACHE[index] = unwrapBytes(((Cipher) cached[0]).doFinal(bytes));
            }
            return STRING_CACHE[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
