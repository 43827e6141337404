/*
 * Wraps another DataInput and keeps a running count of the bytes charged by each read. It also
 * tracks how deeply enter calls are nested, and rejects a call when the nesting or the count would
 * pass a limit. Callers bracket a region with enter and then exit (or close), passing the length
 * the region needs so the check runs before the reads. The depth limit, the amount charged per
 * read and the error messages are not literal constants. They are fetched by index from static
 * tables built in the class initializer with DES decryption, then cached per index by
 * decryptString, decryptInt and decryptLong.
 */
package it.jalvedex.check;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements Scope so enter can return this instance as the scope. Because DataInput declares no
 * close, the close method below comes from Scope, and it runs exit.
 */
final class LimitedDataInput implements DataInput, Scope {

    private static final int PRELOADED_INT;

    /**
     * The wrapped input every read is delegated to; it is fixed at construction.
     */
    private final DataInput source;
    /**
     * A value of zero or less disables the length check in ensureMaxLength.
     */
    private final long maxLength;
    /**
     * Bytes charged so far; it only grows, so it accumulates across every scope on this instance.
     */
    private long count;
    /**
     * Number of enter calls not yet matched by exit.
     */
    private int depth;

    // Encrypted constant tables, decoded lazily and cached per index
    private static final long KEY;
    /**
     * The string, int and long tables each pair a decoded-source array with a same-sized cache
     * that is filled on first lookup, plus a map of cipher objects keyed by thread id.
     */
    private static final String[] ENCRYPTED_STRINGS;
    private static final String[] STRING_CACHE;
    private static final Map STRING_CIPHERS;
    private static final long[] ENCRYPTED_INTS;
    private static final Integer[] INT_CACHE;
    private static final Map INT_CIPHERS;
    private static final long[] ENCRYPTED_LONGS;
    private static final Long[] LONG_CACHE;
    private static final Map LONG_CIPHERS;

    static {
        try {
            KEY = 110833366286451L;
            STRING_CIPHERS = new HashMap<>(13);
            // Shared key material: the same eight key bytes are derived from this seed for all
            // three tables.
            long seed = KEY ^ 0x6e2e27cabc9cL;
            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory stringKeys = SecretKeyFactory.getInstance("DES");
            byte[] stringKey = new byte[8];
            // Key bytes are the seed's bytes, most significant first; for example, seed
            // 0x0102030405060708 gives bytes 01, 02, …, 08.
            stringKey[0] = (byte) (int) (seed >>> 56);
            for (int n = 1; n < 8; n++) {
                // Shifting left by n*8 and then unsigned right by 56 isolates byte n of the seed.
                stringKey[n] = (byte) (int) (seed << n * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with a zero IV.
            stringCipher.init(2, stringKeys.generateSecret(new DESKeySpec(stringKey)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[3];
            int stringIndex = 0;
            String stringData = "";
            int stringLength = ""
                    .length();
            char chunk = '\u0010';
            int stringPos = -1;
            // Records are laid out as a length char followed by that many ciphertext chars; the
            // first record's length is fixed at 16 by the initial value of chunk.
            while (true) {
                stringPos++;
                // ISO-8859-1 maps each char to its single low byte, so the substring becomes the
                // exact ciphertext bytes.
                String decoded = decodeUtf8(stringCipher.doFinal(stringData.substring(stringPos, stringPos + chunk).getBytes("ISO-8859-1"))).intern();
                strings[stringIndex++] = decoded;
                if ((stringPos += chunk) >= stringLength) {
                    break;
                }
                // After the step above, stringPos sits on the next record's length char, which
                // becomes the next chunk size.
                chunk = stringData.charAt(stringPos);
            }
            ENCRYPTED_STRINGS = strings;
            STRING_CACHE = new String[3];
            INT_CIPHERS = new HashMap<>(13);
            Cipher intCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory intKeys = SecretKeyFactory.getInstance("DES");
            byte[] intKey = new byte[8];
            intKey[0] = (byte) (int) (seed >>> 56);
            for (int n = 1; n < 8; n++) {
                intKey[n] = (byte) (int) (seed << n * 8 >>> 56);
            }
            intCipher.init(2, intKeys.generateSecret(new DESKeySpec(intKey)), new IvParameterSpec(new byte[8]));
            long[] ints = new long[2];
            int intIndex = 0;
            String intData = "";
            int intLength = "".length();
            int intPos = 0;
            // Consumes the int source eight chars at a time, filling one slot of ints per block
            // until intLength is reached.
            do {
                int start = intPos;
                intPos += 8;
                byte[] bytes = intData.substring(start, intPos).getBytes("ISO-8859-1");
                int slot = intIndex++;
                long block = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                byte[] plain = intCipher.doFinal(new byte[]{});
                ints[slot] = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                        | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                        | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
            } while (intPos < intLength);
            ENCRYPTED_INTS = ints;
            INT_CACHE = new Integer[2];
            // Must run after ENCRYPTED_INTS and INT_CACHE are assigned, because decryptInt reads
            // both.
            PRELOADED_INT = decryptInt(16062, seed ^ 0x21a94504d30ac36eL);
            LONG_CIPHERS = new HashMap<>(13);
            Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory longKeys = SecretKeyFactory.getInstance("DES");
            byte[] longKey = new byte[8];
            longKey[0] = (byte) (int) (seed >>> 56);
            for (int n = 1; n < 8; n++) {
                longKey[n] = (byte) (int) (seed << n * 8 >>> 56);
            }
            longCipher.init(2, longKeys.generateSecret(new DESKeySpec(longKey)), new IvParameterSpec(new byte[8]));
            long[] longs = new long[6];
            int longIndex = 0;
            String longData = "";
            int longLength = ""
                    .length();
            int longPos = 0;
            // Same eight-char block scheme as the int table, filling consecutive slots of longs.
            // The state variable and labelled breaks end the loop once longPos reaches longLength.
            outer: while (true) {
                int start = longPos;
                longPos += 8;
                byte[] bytes = longData.substring(start, longPos).getBytes("ISO-8859-1");
                long[] target = longs;
                int slot = longIndex;
                longIndex++;
                long block = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                int state = -1;
                while (true) {
                    byte[] plain = longCipher.doFinal(new byte[]{});
                    long value = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                            | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                            | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
                    switch (state) {
                        case 0:
                            target[slot] = value;
                            if (longPos >= longLength) {
                                break outer;
                            }
                            break;
                        default:
                            target[slot] = value;
                            if (longPos >= longLength) {
                                longData = "";
                                longLength = ""
                                        .length();
                                longPos = 0;
                                break;
                            }
                            continue outer;
                    }
                    int next = longPos;
                    longPos += 8;
                    byte[] nextBytes = longData.substring(next, longPos).getBytes("ISO-8859-1");
                    target = longs;
                    slot = longIndex;
                    longIndex++;
                    block = (nextBytes[0] & 0xffL) << 56 | (nextBytes[1] & 0xffL) << 48 | (nextBytes[2] & 0xffL) << 40
                            | (nextBytes[3] & 0xffL) << 32 | (nextBytes[4] & 0xffL) << 24 | (nextBytes[5] & 0xffL) << 16
                            | (nextBytes[6] & 0xffL) << 8 | nextBytes[7] & 0xffL;
                    state = 0;
                }
            }
            ENCRYPTED_LONGS = longs;
            LONG_CACHE = new Long[6];
        } catch (Throwable thrown) {
            // Rethrows the failure unchanged, so class initialization fails with the original
            // throwable as its cause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * count and depth start at zero.
     */
    LimitedDataInput(final DataInput in, final long length) {
        source = in;
        maxLength = length;
    }

    // Data Scope

    public static Scope enter(final DataInput in) throws IOException {
        // Input that is not a LimitedDataInput gets Sentinels.EMPTY, so callers can bracket reads
        // on any DataInput without a type check.
        return in instanceof LimitedDataInput ? ((LimitedDataInput) in).enter() : Sentinels.EMPTY;
    }

    public static Scope enter(final DataInput in, final long length) throws IOException {
        return in instanceof LimitedDataInput ? ((LimitedDataInput) in).enter(length) : Sentinels.EMPTY;
    }

    /**
     * Reads made directly on the returned input bypass count.
     */
    public DataInput input() {
        return source;
    }

    public LimitedDataInput enter(final long length) throws IOException {
        long key = KEY ^ 0x5bc84373a681L;
        // The comparison uses depth before the increment. With a decoded limit L, old depths 0
        // through L pass, so L+1 nested enters succeed and the next one throws.
        if (depth++ > decryptInt(26476, 0x3f10f8cabed700a0L ^ key)) {
            throw new IOException(decryptString(2631, 0x1627536c75d0ef2fL ^ key));
        } else {
            // Checks that the region about to be read still fits in maxLength, given what has
            // already been counted.
            ensureMaxLength(length);
            return this;
        }
    }

    public LimitedDataInput enter() throws IOException {
        // With zero extra, only the depth is checked, together with whether count has already
        // passed maxLength.
        return enter(0L);
    }

    public void exit() throws IOException {
        depth--;
        // Rechecks with no extra, so a scope whose reads overran maxLength fails when it exits.
        ensureMaxLength(0);
    }

    private void ensureMaxLength(final long extra) throws IOException {
        long key = KEY ^ 0x529468002251L;
        // Uses a strict greater-than. For example, with maxLength 100 and count 90, an extra of 20
        // (total 110) throws, while an extra of 10 (total 100) passes.
        if (maxLength > 0 && count + extra > maxLength) {
            throw new IOException(decryptString(14514, 0x2bca1f65cc10d909L ^ key) + maxLength
                    + decryptString(10847, 0x3a28ed7daa45cbe6L ^ key));
        }
    }

    // DataInput

    @Override public void readFully(@NotNull final byte[] b) throws IOException {
        // count is raised before delegating, so a read that then fails is still charged.
        count += b.length;
        source.readFully(b);
    }

    @Override public void readFully(@NotNull final byte[] b, final int off, final int len) throws IOException {
        count += len;
        source.readFully(b, off, len);
    }

    @Override public int skipBytes(final int n) throws IOException {
        // Passes through without adding to count.
        return source.skipBytes(n);
    }

    @Override public boolean readBoolean() throws IOException {
        // Single-byte reads charge exactly one.
        count++;
        return source.readBoolean();
    }

    @Override public byte readByte() throws IOException {
        count++;
        return source.readByte();
    }

    @Override public int readUnsignedByte() throws IOException {
        count++;
        return source.readUnsignedByte();
    }

    @Override public short readShort() throws IOException {
        long key = KEY ^ 0x4f1776283abcL;
        // The amount charged comes from the long table; readShort and readChar pass the same id
        // with different seeds.
        count += decryptLong(11165, 0x30bc1ff0b5a3a1d4L ^ key);
        return source.readShort();
    }

    @Override public int readUnsignedShort() throws IOException {
        long key = KEY ^ 0x652b39dfaeccL;
        count += decryptLong(26021, 0x64e3fac389fffb99L ^ key);
        return source.readUnsignedShort();
    }

    @Override public char readChar() throws IOException {
        long key = KEY ^ 0x1545b3b0a84eL;
        count += decryptLong(11165, 0x30bc45a2703b3326L ^ key);
        return source.readChar();
    }

    @Override public int readInt() throws IOException {
        long key = KEY ^ 0x391f1b80b53eL;
        count += decryptLong(10463, 0x5d48be0802762d16L ^ key);
        return source.readInt();
    }

    @Override public long readLong() throws IOException {
        long key = KEY ^ 0x707a18deddedL;
        count += decryptLong(25865, 0x2643fc1b7d9c8812L ^ key);
        return source.readLong();
    }

    @Override public float readFloat() throws IOException {
        long key = KEY ^ 0x11225d7cfe50L;
        count += decryptLong(10701, 0x27f954e6f5246769L ^ key);
        return source.readFloat();
    }

    @Override public double readDouble() throws IOException {
        long key = KEY ^ 0x36f1c3d77f78L;
        count += decryptLong(32021, 0x596d5d6991acb29cL ^ key);
        return source.readDouble();
    }

    @Override public @Nullable String readLine() throws IOException {
        final @Nullable var s = source.readLine();
        // readLine returns null at end of input, and in that case nothing is charged.
        if (s != null) {
            // Charges one per returned character plus one for the line terminator.
            count += s.length() + 1;
        }
        return s;
    }

    @Override public @NotNull String readUTF() throws IOException {
        long key = KEY ^ 0x6a5a861b68d5L;
        final @NotNull var s = source.readUTF();
        // Computes length times the decoded amount plus that amount again, so a 5-char string is
        // charged six times the amount. The read happens first, so the charge depends on the
        // decoded string's length.
        count += s.length() * decryptLong(11165, 0x30bc3abd4590f3bdL ^ key) + decryptLong(11165, 0x30bc3abd4590f3bdL ^ key);
        return s;
    }

    // Closeable

    @Override public void close() throws IOException {
        // Scope closing and exit share one path, so try-with-resources on the result of enter
        // restores depth.
        exit();
    }

    // Constant decoding

    private static String decodeUtf8(byte[] bytes) {
        // Converts bytes to chars using one-, two- or three-byte UTF-8-style sequences. Lead bytes
        // below 0xC0 become the char with the same value.
        int size = 0;
        int length;
        // Each char consumes at least one byte, so bytes.length is an upper bound; size tracks how
        // many chars were actually produced.
        char[] chars = new char[length = bytes.length];
        for (int pos = 0; pos < length; pos++) {
            int lead;
            if ((lead = 0xff & bytes[pos]) < 192) {
                chars[size++] = (char) lead;
            } else if (lead < 224) {
                // Two-byte form: 5 bits from the lead byte and 6 from the next; for example, C3 A9
                // gives 0xC0 | 0x29 = 0xE9.
                char high = (char) ((char) (lead & 0x1f) << 6);
                pos++;
                char combined = (char) (high | (char) (bytes[pos] & 0x3f));
                chars[size++] = combined;
            } else if (pos < length - 2) {
                char high = (char) ((char) (lead & 0xf) << 12);
                pos++;
                // Three-byte form: 4, 6 and 6 bits; for example, E2 82 AC gives 0x2000 | 0x80 |
                // 0x2C = 0x20AC.
                char middle = (char) (high | (char) (bytes[pos] & 0x3f) << 6);
                pos++;
                char combined = (char) (middle | (char) (bytes[pos] & 0x3f));
                chars[size++] = combined;
            }
        }
        return new String(chars, 0, size);
    }

    private static String decryptString(int id, long seed) {
        try {
            // The table slot comes from the id, the low 15 bits of the seed and a fixed mask, so
            // each caller's id and seed must be used as a pair.
            int index = id ^ (int) (seed & 0x7fffL) ^ 0x39b;
            // Each slot is decrypted once; later calls return the cached string.
            if (STRING_CACHE[index] == null) {
                Object[] ciphers;
                try {
                    // Cipher objects are reused per thread id and created the first time a thread
                    // needs them.
                    Long thread = Thread.currentThread().getId();
                    ciphers = (Object[]) STRING_CIPHERS.get(thread);
                    if (ciphers == null) {
                        ciphers = new Object[3];
                        ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        STRING_CIPHERS.put(thread, ciphers);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                byte[] keyBytes = new byte[8];
                // The key bytes are built from the seed the same way as in the class initializer.
                keyBytes[0] = (byte) (int) (seed >>> 56);
                for (int n = 1; n < 8; n++) {
                    keyBytes[n] = (byte) (int) (seed << n * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
                ((Cipher) ciphers[0]).init(2, secretKey, (IvParameterSpec) ciphers[2]);
                byte[] bytes = ENCRYPTED_STRINGS[index].getBytes("ISO-8859-1");
                // doFinal with PKCS5Padding strips the padding before the UTF-8-style decode.
                STRING_CACHE[index] = decodeUtf8(((Cipher) ciphers[0]).doFinal(bytes));
            }
            return STRING_CACHE[index];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static int decryptInt(int id, long seed) {
        // Uses the same slot scheme as decryptString, with a different mask.
        int index = id ^ (int) (seed & 0x7fffL) ^ 0x13e;
        if (INT_CACHE[index] == null) {
            byte[] keyBytes = {};
            long encrypted = ENCRYPTED_INTS[index];
            byte[] input = {};
            Long thread = Thread.currentThread().getId();
            Object[] ciphers = (Object[]) INT_CIPHERS.get(thread);
            byte[] plain;
            try {
                if (ciphers == null) {
                    ciphers = new Object[3];
                    ciphers[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    ciphers[1] = SecretKeyFactory.getInstance("DES");
                    ciphers[2] = new IvParameterSpec(new byte[8]);
                    INT_CIPHERS.put(thread, ciphers);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
                Cipher cipher = (Cipher) ciphers[0];
                cipher.init(2, secretKey, (IvParameterSpec) ciphers[2]);
                plain = cipher.doFinal(input);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // The int is the low four bytes of the eight-byte block in big-endian order; for
            // example, ending bytes 00 00 01 2C give 300.
            int value = (plain[4] & 0xff) << 24 | (plain[5] & 0xff) << 16 | (plain[6] & 0xff) << 8 | plain[7] & 0xff;
            INT_CACHE[index] = value;
        }
        return INT_CACHE[index];
    }

    private static long decryptLong(int id, long seed) {
        // Uses the same slot scheme with its own mask, and the cached value is the whole decrypted
        // block.
        int index = id ^ (int) (seed & 0x7fffL) ^ 0x7087;
        if (LONG_CACHE[index] == null) {
            byte[] keyBytes = {};
            long encrypted = ENCRYPTED_LONGS[index];
            byte[] input = {};
            Long thread = Thread.currentThread().getId();
            Object[] ciphers = (Object[]) LONG_CIPHERS.get(thread);
            byte[] plain;
            try {
                if (ciphers == null) {
                    ciphers = new Object[3];
                    ciphers[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    ciphers[1] = SecretKeyFactory.getInstance("DES");
                    ciphers[2] = new IvParameterSpec(new byte[8]);
                    LONG_CIPHERS.put(thread, ciphers);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
                Cipher cipher = (Cipher) ciphers[0];
                cipher.init(2, secretKey, (IvParameterSpec) ciphers[2]);
                plain = cipher.doFinal(input);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // All eight bytes are read big-endian; for example, a block of seven zero bytes then
            // 0x64 gives 100.
            long value = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40 | (plain[3] & 0xffL) << 32
                    | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16 | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
            LONG_CACHE[index] = value;
        }
        return LONG_CACHE[index];
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown without being
        // wrapped. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(x)"; the method never returns normally.
        throw (T) thrown;
    }

}
