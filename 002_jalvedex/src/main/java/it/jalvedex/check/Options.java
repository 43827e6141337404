/*
 * Builds a fixed set of named options (four booleans and one enum) once, when the class is
 * initialized, along with a table of default values per data version and a separate compatibility
 * value set. Option keys are not written as literals. The static initializer first DES-decrypts a
 * packed string table and a packed number table. Each key is then fetched through a lazily linked
 * call site that decrypts one table entry on its first call and afterwards returns the cached
 * string. The decoded numbers supply the version thresholds. The nested Linkage class records each
 * one-time method-handle or call-site lookup, including a failed one, in an atomic array so that
 * every later call sees the same outcome.
 */
package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;

/**
 * Option definitions together with their defaults per data version and the
 * compatibility state.
 */
public final class Options {

    /**
     * Used both as the lowest data version in the versioned state and as a zero start offset for
     * string and handle arguments.
     */
    private static final int ZERO = 0;
    /**
     * Set from the fourth decoded number (numbers[3]) near the end of class initialization.
     */
    private static final int versionModernCutoff;
    /**
     * Set from the second decoded number (numbers[1]) in the same step as the modern cutoff.
     */
    private static final int versionLegacyCutoff;

    /**
     * Each option key is a shared prefix from key() joined to a per-option decrypted suffix; this
     * option's default is true.
     */
    public static final Option2<Boolean> legacyPromptEnabled;
    /**
     * Default MODERN_ONLY; the version and compatibility states below override it with
     * LEGACY_ONLY, MODERN_ONLY or BOTH.
     */
    public static final Option2<OptionMode> modeOption;
    public static final Option2<Boolean> hintsEnabled;
    public static final Option2<Boolean> forceLegacyOptions;
    public static final Option2<Boolean> debugEnabled;

    /**
     * Built once from three version layers whose thresholds are ZERO and two decoded numbers;
     * byDataVersion returns it.
     */
    private static final VersionedOptionState versionedState;
    /**
     * Leaves legacyPromptEnabled unset and sets the other four options; compatibility returns it.
     */
    private static final OptionState compatibilityState;

    /**
     * The static initializer resets this to null before it does anything else.
     */
    private static String sessionTag;

    /**
     * Combined by XOR with a different constant at each use, so the static initializer and key()
     * work from different 64-bit values.
     */
    private static final long seed = 129838051512098L;
    /**
     * Once initialization finishes, holds the six outputs of the first decryption layer;
     * decryptString decrypts each entry a second time with a per-call key.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazy cache parallel to encryptedStrings; an entry stays null until decryptString first asks
     * for that index.
     */
    private static final String[] decryptedStrings;
    /**
     * Raw map from a thread id to that thread's {Cipher, SecretKeyFactory, IvParameterSpec}
     * triple, which decryptString creates on demand.
     */
    private static final Map threadCipherCache;

    // Decrypts the string table and the number table, then builds the options from them.
    static {
        try {
            // This long supplies all eight DES key bytes for both tables.
            long key = seed ^ 0x312d04f7565cL;
            threadCipherCache = new HashMap<>(13);
            setSessionTag(null);
            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory stringKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] stringKey = new byte[8];
            stringKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Byte i is the i-th byte from the most significant end; for key
                // 0x0102030405060708 and i=1 the shift gives 0x0203040506070800, and >>>56 leaves
                // 0x02.
                stringKey[i] = (byte) (key << i * 8 >>> 56);
            }
            stringCipher.init(Cipher.DECRYPT_MODE, stringKeyFactory.generateSecret(new DESKeySpec(stringKey)),
                    new IvParameterSpec(new byte[8]));
            // Exactly six slots; the packed data must hold exactly six chunks or the stores below
            // overrun or leave gaps.
            String[] strings = new String[6];
            int stringCount = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            // The first chunk's length comes from this char, not from the data; each later chunk
            // is preceded by a char that gives its length.
            char chunkLength = ' ';
            // Starts at -1 because every read first runs offset++ to step past a length char, so
            // the first chunk begins at index 0.
            int offset = -1;
            decodeStrings:
            while (true) {
                offset++;
                String chunk = packed.substring(offset, offset + chunkLength);
                int stage = -1;
                while (true) {
                    // ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, so the string carries
                    // the raw ciphertext unchanged into doFinal.
                    String decrypted = decodeModifiedUtf8(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // Stage -1 handles chunks of the first packed segment; stage 0 handles the
                    // second, and running out of stage 0 data moves on to the number table.
                    switch (stage) {
                        case 0: {
                            strings[stringCount++] = decrypted;
                            // After a chunk, the char at the new offset gives the next chunk's
                            // length; the loop then steps past it with offset++.
                            if ((offset += chunkLength) < packedLength) {
                                chunkLength = packed.charAt(offset);
                                break;
                            }
                            // The table now holds first-layer plaintext; decryptString treats
                            // these entries as its ciphertext.
                            encryptedStrings = strings;
                            decryptedStrings = new String[6];
                            // NoPadding fits because every number occupies exactly one 8-byte DES
                            // block.
                            Cipher numberCipher = Cipher.getInstance("DES/CBC/NoPadding");
                            SecretKeyFactory numberKeyFactory = SecretKeyFactory.getInstance("DES");
                            byte[] numberKey = new byte[8];
                            numberKey[0] = (byte) (key >>> 56);
                            for (int i = 1; i < 8; i++) {
                                numberKey[i] = (byte) (key << i * 8 >>> 56);
                            }
                            numberCipher.init(Cipher.DECRYPT_MODE,
                                    numberKeyFactory.generateSecret(new DESKeySpec(numberKey)),
                                    new IvParameterSpec(new byte[8]));
                            // Four slots, read back as numbers[0] to numbers[3] when the options
                            // are built.
                            long[] numbers = new long[4];
                            int numberCount = 0;
                            String packedNumbers = "";
                            int packedNumbersLength = ""
                                    .length();
                            int position = 0;
                            decodeNumbers:
                            while (true) {
                                int start = position;
                                position += 8;
                                // Numbers are read in fixed 8-byte steps, with no length chars
                                // between them.
                                byte[] block = packedNumbers.substring(start, position).getBytes("ISO-8859-1");
                                long[] target = numbers;
                                int slot = numberCount;
                                numberCount++;
                                // Big-endian: block[0] is the most significant byte, so the bytes
                                // 00 00 00 00 00 00 01 02 give 0x0102.
                                long encoded = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48
                                        | (block[2] & 0xffL) << 40 | (block[3] & 0xffL) << 32
                                        | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                                        | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
                                int numberStage = -1;
                                while (true) {
                                    byte[] plain = numberCipher.doFinal(new byte[]{});
                                    // The cipher's output is read big-endian in the same way to
                                    // produce the stored value.
                                    long decoded = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48
                                            | (plain[2] & 0xffL) << 40 | (plain[3] & 0xffL) << 32
                                            | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                                            | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
                                    // Mirrors the string loop: stage -1 finishes the first number
                                    // segment and moves to a second one, while stage 0 finishing
                                    // ends initialization.
                                    switch (numberStage) {
                                        case 0:
                                            target[slot] = decoded;
                                            if (position >= packedNumbersLength) {
                                                // The casts keep only the low 32 bits of each
                                                // decoded long.
                                                versionLegacyCutoff = (int) numbers[1];
                                                versionModernCutoff = (int) numbers[3];
                                                // Each stringSite call passes an id and a constant
                                                // XORed with the init key; the site returns the
                                                // option's key suffix.
                                                legacyPromptEnabled = Option2.booleanOption(
                                                        key(stringSite0(3895, 0x253e316c817a67c3L ^ key)), true);
                                                modeOption = Option2.enumOption(
                                                        key(stringSite1(20171, 0x74f5b68aa2642638L ^ key)),
                                                        OptionMode.class, OptionMode.MODERN_ONLY);
                                                hintsEnabled = Option2.booleanOption(
                                                        key(stringSite2(1476, 0x3bddb1fb24d26d32L ^ key)), true);
                                                forceLegacyOptions = Option2.booleanOption(
                                                        key(stringSite3(10305, 0x55436eaf5183c0b4L ^ key)), true);
                                                debugEnabled = Option2.booleanOption(
                                                        key(stringSite4(25930, 0x8868ae5263a8dbdL ^ key)), true);
                                                // Three layers: version ZERO sets four options to
                                                // legacy-style values, numbers[2] switches the mode
                                                // to MODERN_ONLY and enables the legacy prompt, and
                                                // numbers[0] enables hints, forced legacy options
                                                // and debug.
                                                versionedState = OptionState.versionedOptionState()
                                                        .version(ZERO, builder -> builder
                                                                .value(Options.modeOption, OptionMode.LEGACY_ONLY)
                                                                .value(Options.legacyPromptEnabled, false)
                                                                .value(Options.forceLegacyOptions, false)
                                                                .value(Options.debugEnabled, false))
                                                        .version((int) numbers[2], builder -> builder
                                                                .value(Options.modeOption, OptionMode.MODERN_ONLY)
                                                                .value(Options.legacyPromptEnabled, true))
                                                        .version((int) numbers[0], builder -> builder
                                                                .value(Options.hintsEnabled, true)
                                                                .value(Options.forceLegacyOptions, true)
                                                                .value(Options.debugEnabled, true))
                                                        .build();
                                                // A single value set with no version, returned by
                                                // compatibility().
                                                compatibilityState = OptionState.optionState()
                                                        .value(Options.modeOption, OptionMode.BOTH)
                                                        .value(Options.forceLegacyOptions, false)
                                                        .value(Options.hintsEnabled, false)
                                                        .value(Options.debugEnabled, false)
                                                        .build();
                                                // A labelled break leaves both nested loops at once;
                                                // this is the only normal exit from the static
                                                // initializer.
                                                break decodeStrings;
                                            }
                                            break;
                                        default:
                                            target[slot] = decoded;
                                            if (position >= packedNumbersLength) {
                                                packedNumbers = "";
                                                packedNumbersLength = ""
                                                        .length();
                                                position = 0;
                                                break;
                                            }
                                            // More blocks remain in this segment, so the outer
                                            // number loop reads the next one while still in stage
                                            // -1.
                                            continue decodeNumbers;
                                    }
                                    int nextStart = position;
                                    position += 8;
                                    byte[] nextBlock = packedNumbers.substring(nextStart, position).getBytes("ISO-8859-1");
                                    target = numbers;
                                    slot = numberCount;
                                    numberCount++;
                                    encoded = (nextBlock[0] & 0xffL) << 56 | (nextBlock[1] & 0xffL) << 48
                                            | (nextBlock[2] & 0xffL) << 40 | (nextBlock[3] & 0xffL) << 32
                                            | (nextBlock[4] & 0xffL) << 24 | (nextBlock[5] & 0xffL) << 16
                                            | (nextBlock[6] & 0xffL) << 8 | nextBlock[7] & 0xffL;
                                    numberStage = 0;
                                }
                            }
                        }
                        default:
                            // A first-segment string; when data remains, the labelled continue
                            // reads the next chunk in stage -1.
                            strings[stringCount++] = decrypted;
                            if ((offset += chunkLength) < packedLength) {
                                chunkLength = packed.charAt(offset);
                                continue decodeStrings;
                            }
                            packed = "";
                            packedLength = ""
                                    .length();
                            chunkLength = '(';
                            offset = -1;
                            break;
                    }
                    // Steps over the length char, or over nothing when offset was just reset to
                    // -1.
                    offset++;
                    chunk = packed.substring(offset, offset + chunkLength);
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped; because this runs in a static
            // initializer, the JVM reports any non-Error as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    private Options() {
    }

    /**
     * Every option key shares the prefix from site 5; once that site has linked, later calls
     * return the prefix without decrypting again.
     */
    private static String key(final String suffix) {
        long key = seed ^ 0x4627d7a93671L;
        return stringSite5(4269, 0x247b4801b8ed1872L ^ key) + suffix;
    }

    @NotNull
    public static VersionedOptionState byDataVersion() {
        return versionedState;
    }

    @NotNull
    public static OptionState compatibility() {
        return compatibilityState;
    }

    public static void setSessionTag(String tag) {
        sessionTag = tag;
    }

    public static String getSessionTag() {
        return sessionTag;
    }

    /**
     * Decodes a modified-UTF-8 style byte array with 1-, 2- and 3-byte forms; every byte from 0x00
     * to 0xBF maps directly to a char, continuation bytes included.
     */
    @SuppressWarnings("SameParameterValue")
    private static String decodeModifiedUtf8(byte[] bytes) {
        final int byteLength = bytes.length;

        // Every char uses at least one byte, so byteLength chars are always enough room.
        final char[] result = new char[byteLength];
        int resultLength = 0;

        for (int index = 0; index < byteLength; index++) {
            int signedByte = 0xFF & bytes[index];
            // Worked examples: 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9, and 0xE2 0x82 0xAC gives
            // (0x2<<12)|(0x02<<6)|0x2C = 0x20AC; leads of 0xF0 and above also take the three-byte
            // path.
            if (signedByte < 0xC0) {
                // single byte (values below 0xC0)
                result[resultLength++] = (char) signedByte;
            } else if (signedByte < 0xE0) {
                // 110XXXXX - two byte
                result[resultLength++] = (char)
                        (((signedByte & 0x1F) << 6)
                                | (bytes[++index] & 0x3F));
            } else if (index < byteLength - 2) {
                // 1110XXXX - three byte
                result[resultLength++] = (char)
                        (((signedByte & 0x0F) << 12)
                                | ((bytes[++index] & 0x3F) << 6) |
                                (bytes[++index] & 0x3F));
            }
            // longer sequences near the end of the input are skipped
        }

        // Only the filled prefix is returned, so skipped or multi-byte input yields a shorter
        // string.
        return new String(result, ZERO, resultLength);
    }

    /**
     * Returns the second-layer plaintext for one table entry, decrypting it on the first request
     * and reading the cache afterwards.
     */
    private static String decryptString(int n, long key) {
        try {
            // Maps the call-site id and key to a table index; for example, if the key's low 15
            // bits are 0 and n is 0x7189, the index is 0.
            int eIdx = n ^ (int) (key & 0x7fffL) ^ 0x7189;
            // The cache is keyed by index alone, so the key supplied on the first request for an
            // index fixes the result for all later calls.
            if (decryptedStrings[eIdx] == null) {
                Object[] threadCiphers;
                try {
                    // A Cipher keeps state between init and doFinal, so each thread gets its own
                    // triple, looked up by thread id.
                    final Long threadId = Thread.currentThread().getId();
                    threadCiphers = (Object[]) threadCipherCache.get(threadId);
                    if (threadCiphers == null) {
                        threadCiphers = new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        };
                        threadCipherCache.put(threadId, threadCiphers);
                    }
                } catch (Exception e) {
                    // Setup failures are wrapped in an unchecked exception with an empty message
                    // and the original exception as cause.
                    final RuntimeException re = new RuntimeException("");
                    re.initCause(e);
                    throw re;
                }
                // The key bytes come from the long in the same big-endian order as in the static
                // initializer.
                final byte[] key_bytes = new byte[8];
                key_bytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    key_bytes[i] = (byte) (key << (i * 8) >>> 56);
                }
                final DESKeySpec desKeySpec = new DESKeySpec((byte[]) (key_bytes));
                final SecretKey secretKey = ((SecretKeyFactory)
                        threadCiphers[1]).generateSecret(desKeySpec);
                ((Cipher)
                        threadCiphers[0])
                        .init(
                                Cipher.DECRYPT_MODE,
                                secretKey,
                                (IvParameterSpec) threadCiphers[2]);
                // ISO-8859-1 turns each stored char back into the same single byte it came from.
                final byte[] bytes = encryptedStrings[eIdx].getBytes("ISO-8859-1");
                decryptedStrings[eIdx] = decodeModifiedUtf8(
                        ((Cipher) threadCiphers[0]).doFinal(bytes));
            }
            return decryptedStrings[eIdx];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * First-call target of a string site: it decrypts the entry named by args, rebinds the site to
     * a constant, and returns the string.
     */
    private static Object bootstrapStringSite(
            final MethodHandles.Lookup lookup,
            final MutableCallSite site,
            final String name,
            final Object[] args) {
        // args holds the boxed (int, long) call arguments that the collector in bootstrapCallSite
        // gathered.
        final String s = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        final Class<?> returnType = String.class;
        // dropArguments keeps the (int, long) to String type, so later invokeExact calls on the
        // site skip decryption and return s directly.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(returnType, s), 0, int.class, long.class));
        return s;
    }

    /**
     * Creates a mutable call site whose first target routes its arguments to the string bootstrap
     * method.
     */
    private static CallSite bootstrapCallSite(
            MethodHandles.Lookup lookup, String name, MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            // Packs all of the site's parameters into one Object[]; for (int, long) this gives a
            // boxed Integer and a boxed Long.
            final MethodHandle bootstrapHandle =
                    stringBootstrapHandle().asCollector(
                            Object[].class, type.parameterCount()
                    );
            // Binds lookup, site and name in front, then casts back to the site's exact type so
            // the Object result becomes String.
            final MethodHandle fallback = MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(
                            bootstrapHandle,
                            ZERO,
                            lookup,
                            site,
                            name
                    ),
                    type
            );
            site.setTarget(fallback);
            return site;
        } catch (Exception e) {
            // Wraps any handle-building failure, adding the name and type to the message.
            throw new RuntimeException(
                    "" + ""
                            + name + "" + type.toString(), e);
        }
    }

    /**
     * An unchecked generic cast lets checked throwables escape undeclared; the return type lets
     * callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Linked on the first call through Linkage cell 0; later calls reuse the stored site, or
     * rethrow the stored LinkageError.
     */
    private static String stringSite0(int constantId, long size) {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                // Bootstrap arguments are lookup, name and type; Linkage.site checks that the
                // returned target has exactly stringSiteType.
                link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = Linkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs exactly (int, long) to String, which both stringSiteType and the
            // String cast supply.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(constantId, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the static method of this class whose type is (Lookup, String, MethodType) to
     * CallSite, or the LinkageError its lookup raised.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                final MethodHandle real = MethodHandles.lookup().findStatic(Options.class, "", callSiteType());
                cached = Linkage.keep(1, real, null);
            } catch (ReflectiveOperationException failure) {
                // Reflective lookup failures are turned into the matching LinkageError so that
                // later calls throw the same error.
                cached = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cached = Linkage.keep(1, null, failure);
            }
        }
        MethodHandle mh = (MethodHandle) cached.get();
        return mh;
    }

    /**
     * The same parameter shape that bootstrapCallSite declares.
     */
    private static MethodType callSiteType() {
        final Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * The type shared by every string site, matching the stringSiteN signatures.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] parameterTypes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same scheme as stringSite0, using cell 2.
     */
    private static String stringSite1(int constantId, long size) {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(constantId, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, using cell 3.
     */
    private static String stringSite2(int constantId, long size) {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(constantId, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, using cell 4.
     */
    private static String stringSite3(int constantId, long size) {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = Linkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(constantId, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, using cell 5.
     */
    private static String stringSite4(int constantId, long size) {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(constantId, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, using cell 6; key() uses it for the shared prefix.
     */
    private static String stringSite5(int constantId, long size) {
        Linkage link = Linkage.cells.get(6);
        if (link == null) {
            try {
                link = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = Linkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(constantId, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds the one-time result of a lookup: either a value or the LinkageError to rethrow on each
     * use.
     */
    private static final class Linkage {
        /**
         * Eight cells: 0 and 2 to 6 for string sites, 1 for bootstrapHandle and 7 for
         * stringBootstrapHandle.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into a cell takes effect; when threads race, each gets back the
         * winner's entry.
         */
        static Linkage keep(
                final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(
                    cell,
                    null,
                    new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, not only the first.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap method, requiring a CallSite result whose target type equals args[2];
         * Errors pass through and other throwables become BootstrapMethodError.
         */
        static Object site(
                final MethodHandle bootstrap, final Object... args)
        {
            try {
                final Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup, then casts its result through
         * identity on the Class in args[2].
         */
        static Object constant(
                final MethodHandle bootstrap, final Object... args)
        {
            try {
                if (!(bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(ZERO)
                        == MethodHandles.Lookup.class))
                {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity(
                        (Class<?>) args[2]).invoke(
                        bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the cause's cause directly when it is already a LinkageError; otherwise maps
         * access, method and field failures to their Error types, defaulting to
         * IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) cause.getCause();
            }
            java.lang.LinkageError failure = new java.lang.IncompatibleClassChangeError(
                    cause.getMessage());
            if (cause instanceof IllegalAccessException)
                failure = new java.lang.IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                failure = new java.lang.NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                failure = new java.lang.NoSuchFieldError(cause.getMessage());
            // The root cause is kept so the original reflective failure stays visible in stack
            // traces.
            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

        /**
         * Rethrows any throwable unchanged, using the same unchecked cast as rethrow.
         */
        static <T extends Throwable>RuntimeException pass(final Throwable cause) throws T {
            throw (T)cause;
        }
    }

    /**
     * Cell 7 caches the handle for the (Lookup, MutableCallSite, String, Object[]) method, which
     * bootstrapCallSite wraps as each site's first target.
     */
    private static MethodHandle stringBootstrapHandle() {
        Linkage cached = Linkage.cells.get(7);
        if (cached == null) {
            try {
                final MethodHandle real = MethodHandles.lookup().findStatic(Options.class, "", stringBootstrapType());
                cached = Linkage.keep(7, real, null);
            } catch (ReflectiveOperationException failure) {
                cached = Linkage.keep(7, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cached = Linkage.keep(7, null, failure);
            }
        }
        MethodHandle mh = (MethodHandle) cached.get();
        return mh;
    }

    /**
     * Matches bootstrapStringSite's parameters, returning Object so that asCollector and
     * explicitCastArguments can adapt it.
     */
    private static MethodType stringBootstrapType() {
        final Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameterTypes);
    }
}
