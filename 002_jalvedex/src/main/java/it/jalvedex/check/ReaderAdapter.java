/*
 * Provides Gson's JsonReaderInternalAccess hook that turns a pending object name in a JsonReader
 * into a value token. For a JsonTreeReader it hands the work to that reader's own
 * promoteNameToValue. For other readers it reads the raw peeked code through ReaderAccess, peeking
 * first when that code is zero. It then tries three pairs of decrypted codes in order and, on the
 * first match, replaces the peeked code with the pair's partner. A code that matches no pair ends
 * in IllegalStateException. The static block must fill ERROR_PREFIX and ENCRYPTED_INTS before
 * unwrapShort can serve any code.
 */
package it.jalvedex.check;

import com.google.gson.internal.JsonReaderInternalAccess;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class ReaderAdapter extends JsonReaderInternalAccess {
    /**
     * Each method XORs SEED with its own constant to build the keys it passes to unwrapShort;
     * changing SEED shifts every index and DES key.
     */
    private static final long SEED;
    /**
     * First part of the IllegalStateException message; the peeked token and the reader's location
     * string follow it.
     */
    private static final String ERROR_PREFIX;
    /**
     * One decrypted long per 8-byte block, stored in reading order; unwrapShort later reads
     * entries by index.
     */
    private static final long[] ENCRYPTED_INTS;
    /**
     * Boxed so that null can mark a code that has not been decoded yet.
     */
    private static final Integer[] INT_CACHE;
    /**
     * Per-thread cipher sets for unwrapShort, keyed by thread id, so threads do not share one
     * stateful Cipher.
     */
    private static final Map CIPHERS;

    static {
        try {
            SEED = 95630645878306L;
            // The initializer derives one key and splits it the same way for both ciphers below.
            long key = SEED ^ 0x45f5d8beaa2cL;
            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory stringKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] stringKey = new byte[8];
            stringKey[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                stringKey[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // This padded cipher serves only the single ERROR_PREFIX string.
            stringCipher.init(2, stringKeyFactory.generateSecret(new DESKeySpec(stringKey)), new IvParameterSpec(new byte[8]));
            ERROR_PREFIX = unwrapBytes(stringCipher.doFinal(""
                    .getBytes("ISO-8859-1"))).intern();
            CIPHERS = new HashMap<>(13);
            // NoPadding suits entries that are each exactly one 8-byte DES block, so output length
            // equals input length.
            Cipher intCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory intKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] intKey = new byte[8];
            intKey[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                intKey[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            intCipher.init(2, intKeyFactory.generateSecret(new DESKeySpec(intKey)), new IvParameterSpec(new byte[8]));
            long[] values = new long[6];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            int offset = 0;
            // Reads the encrypted data in 8-byte blocks; a second data set follows the first
            outer: while (true) {
                int start = offset;
                offset += 8;
                // ISO-8859-1 turns the eight chars into eight bytes with the same values.
                byte[] bytes = data.substring(start, offset).getBytes("ISO-8859-1");
                long[] target = values;
                int index = count;
                count++;
                // Packs the bytes most significant first: bytes 00 00 00 00 00 00 01 02 give
                // 0x0102 = 258.
                long block = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                int state = -1;
                while (true) {
                    int previousState = state;
                    long input = block;
                    byte[] decrypted = intCipher.doFinal(new byte[]{});
                    long value = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48 | (decrypted[2] & 0xffL) << 40
                            | (decrypted[3] & 0xffL) << 32 | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16
                            | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;
                    // State -1 covers the first data set and state 0 the second; the second set
                    // running out ends the loop.
                    switch (state) {
                        case 0:
                            target[index] = value;
                            if (offset >= length) {
                                break outer;
                            }
                            break;
                        default:
                            target[index] = value;
                            if (offset >= length) {
                                // Resets the reading variables to the second data set and keeps
                                // filling values after the first set's entries.
                                data = "";
                                length = "".length();
                                offset = 0;
                                break;
                            }
                            continue outer;
                    }
                    int nextStart = offset;
                    offset += 8;
                    byte[] nextBytes = data.substring(nextStart, offset).getBytes("ISO-8859-1");
                    target = values;
                    index = count;
                    count++;
                    block = (nextBytes[0] & 0xffL) << 56 | (nextBytes[1] & 0xffL) << 48 | (nextBytes[2] & 0xffL) << 40
                            | (nextBytes[3] & 0xffL) << 32 | (nextBytes[4] & 0xffL) << 24 | (nextBytes[5] & 0xffL) << 16
                            | (nextBytes[6] & 0xffL) << 8 | nextBytes[7] & 0xffL;
                    state = 0;
                }
            }
            ENCRYPTED_INTS = values;
            // Sized like ENCRYPTED_INTS, so every index has a cache slot.
            INT_CACHE = new Integer[6];
        } catch (Throwable thrown) {
            // Failures escape the initializer unchanged. Class loading then fails, with non-Error
            // values wrapped in ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    @Override
    public void promoteNameToValue(JsonReader reader) throws IOException {
        long key = SEED ^ 0x27516a573cd4L;
        // The branches below take the main path only when flowState() returns a non-null array.
        int[] flow = ReaderAccess.flowState();
        int state;
        stateKnown: {
            readPeeked: {
                IOException error;
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // 1 marks a tree-backed reader and 0 a stream reader; only the stream case
                    // reaches the raw peeked code.
                    state = reader instanceof JsonTreeReader ? 1 : 0;
                    if (flow == null) {
                        break stateKnown;
                    }
                    if (state == 0) {
                        break readPeeked;
                    }
                } catch (IOException caught) {
                    try {
                        throw unwrap(caught);
                    } catch (IOException rethrown) {
                        error = rethrown;
                        throw unwrap(error);
                    }
                }
                // A JsonTreeReader walks an already built tree with its own state, so it promotes
                // the name itself and the method returns at once.
                try {
                    ((JsonTreeReader) reader).promoteNameToValue();
                    return;
                } catch (IOException caught) {
                    error = caught;
                }
                throw unwrap(error);
            }
            // Reads the stream reader's internal peeked code directly, which JsonReader does not
            // expose publicly.
            state = ReaderAccess.peeked(reader);
        }
        int current = state;
        int token;
        tokenKnown: {
            peekDone: {
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    token = current;
                    if (flow == null) {
                        break tokenKnown;
                    }
                    // A nonzero code means a token was already peeked and is used as is.
                    if (token != 0) {
                        break peekDone;
                    }
                } catch (IOException error) {
                    throw unwrap(error);
                }
                // Zero means nothing has been peeked yet, so doPeek advances the reader and yields
                // a fresh code to compare.
                current = ReaderAccess.doPeek(reader);
            }
            token = current;
        }
        int expected;
        firstChecked: {
            IOException error;
            firstMismatch: {
                IOException pending;
                firstFailed: {
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        // First expected code of the three pairs; unwrapShort decrypts it and
                        // caches it on first use.
                        expected = unwrapShort(21923, 0x285ea37454b0d9b4L ^ key);
                        if (flow == null) {
                            break firstChecked;
                        }
                        // A mismatch moves on to the second pair without touching the reader.
                        if (token != expected) {
                            break firstMismatch;
                        }
                    } catch (IOException caught) {
                        try {
                            throw unwrap(caught);
                        } catch (IOException rethrown) {
                            pending = rethrown;
                            break firstFailed;
                        }
                    }
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            // On a match the peeked code becomes this pair's partner, and the
                            // return stops the later pairs from being tried.
                            ReaderAccess.setPeeked(reader, unwrapShort(15153, 0x7b7182a48c2bb725L ^ key));
                            if (flow == null) {
                                break firstMismatch;
                            }
                            return;
                        } catch (IOException caught) {
                            pending = caught;
                        }
                    } catch (IOException caught) {
                        error = caught;
                        throw unwrap(error);
                    }
                }
                try {
                    throw unwrap(pending);
                } catch (IOException rethrown) {
                    error = rethrown;
                    throw unwrap(error);
                }
            }
            try {
                if (false) {
                    throw (IOException) null;
                }
                token = current;
                // Loads the second pair's expected code for the comparison in the next block;
                // token still holds the peeked code.
                expected = unwrapShort(15552, 0x5155548062fdb0d6L ^ key);
                break firstChecked;
            } catch (IOException caught) {
                error = caught;
            }
            throw unwrap(error);
        }
        secondChecked: {
            IOException error;
            secondMismatch: {
                IOException pending;
                secondFailed: {
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        if (flow == null) {
                            break secondChecked;
                        }
                        // A mismatch here moves on to the third pair.
                        if (token != expected) {
                            break secondMismatch;
                        }
                    } catch (IOException caught) {
                        try {
                            throw unwrap(caught);
                        } catch (IOException rethrown) {
                            pending = rethrown;
                            break secondFailed;
                        }
                    }
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            // The second pair's replacement; returning keeps the third comparison
                            // from running.
                            ReaderAccess.setPeeked(reader, unwrapShort(30191, 0x6e931284568679fdL ^ key));
                            if (flow == null) {
                                break secondMismatch;
                            }
                            return;
                        } catch (IOException caught) {
                            pending = caught;
                        }
                    } catch (IOException caught) {
                        error = caught;
                        throw unwrap(error);
                    }
                }
                try {
                    throw unwrap(pending);
                } catch (IOException rethrown) {
                    error = rethrown;
                    throw unwrap(error);
                }
            }
            try {
                if (false) {
                    throw (IOException) null;
                }
                token = current;
                // The third and last expected code.
                expected = unwrapShort(27313, 0x39dbb0520e5f66a4L ^ key);
                break secondChecked;
            } catch (IOException caught) {
                error = caught;
            }
            throw unwrap(error);
        }
        IOException error;
        try {
            if (false) {
                throw (IOException) null;
            }
            if (token == expected) {
                // The third replacement; after it, a non-null flow returns before the error below.
                ReaderAccess.setPeeked(reader, unwrapShort(19470, 0x605ae7c51aa7401dL ^ key));
                if (flow != null) {
                    return;
                }
            }
        } catch (IOException caught) {
            try {
                throw unwrap(caught);
            } catch (IOException rethrown) {
                error = rethrown;
                throw unwrap(error);
            }
        }
        try {
            // Reached when no pair matched. reader.peek() names the public token type and
            // locationString adds where the reader stands, after ERROR_PREFIX.
            throw new IllegalStateException(ERROR_PREFIX + reader.peek() + ReaderAccess.locationString(reader));
        } catch (IOException caught) {
            error = caught;
        }
        throw unwrap(error);
    }

    /**
     * Identity helper, so throw unwrap(e) rethrows the very exception it is given.
     */
    private static IOException unwrap(IOException exception) {
        return exception;
    }

    // Decodes a modified UTF-8 byte sequence into a string
    private static String unwrapBytes(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int value;
            // Bytes below 0xC0 map straight to a char with the same value.
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                // A two-byte sequence joins five bits of the lead byte with six of the next: 0xC3
                // 0xA9 gives 0xE9. The next byte must exist.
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
        // Only the first count chars are filled, since merged sequences leave unused slots at the
        // end.
        return new String(chars, 0, count);
    }

    // Decrypts an int constant on first use and caches it
    private static int unwrapShort(int id, long key) {
        // The caller's key carries SEED and a method constant; its low 15 bits XOR id and a fixed
        // mask give the array index.
        int index = id ^ (int) (key & 0x7fffL) ^ 0x6ee1;
        if (INT_CACHE[index] == null) {
            byte[] keyBytes = {};
            long encrypted = ENCRYPTED_INTS[index];
            byte[] input = {};
            Long threadId = Thread.currentThread().getId();
            // Looks up this thread's cipher set; on a miss, one is created below and stored for
            // later calls.
            Object[] cached = (Object[]) CIPHERS.get(threadId);
            byte[] decrypted;
            try {
                if (cached == null) {
                    cached = new Object[3];
                    cached[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    cached[1] = SecretKeyFactory.getInstance("DES");
                    cached[2] = new IvParameterSpec(new byte[8]);
                    CIPHERS.put(threadId, cached);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
                Cipher cipher = (Cipher) cached[0];
                // Mode 2 is Cipher.DECRYPT_MODE; the cached IV goes with the newly built key.
                cipher.init(2, secretKey, (IvParameterSpec) cached[2]);
                decrypted = cipher.doFinal(input);
            } catch (Exception e) {
                // Crypto failures are wrapped unchecked, so callers need not declare them.
                throw new RuntimeException("", e);
            }
            // Only the low four bytes form the int, most significant first: bytes 4 to 7 of 00 00
            // 01 02 give 258. Bytes 0 to 3 are ignored.
            int value = (decrypted[4] & 0xff) << 24 | (decrypted[5] & 0xff) << 16 | (decrypted[6] & 0xff) << 8 | decrypted[7] & 0xff;
            // Autoboxed into the cache, so later calls for the same index return the stored value
            // without decrypting.
            INT_CACHE[index] = value;
        }
        return INT_CACHE[index];
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
