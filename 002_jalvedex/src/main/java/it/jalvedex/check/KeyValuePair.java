/*
 * Holds an immutable pairing of a Key with a value, exposing both through the KeyedValue
 * accessors, value-based equality and hashing, and a string form built from examinable properties.
 * The two property names are not stored as literals. Each is fetched through a lazily linked call
 * site whose first call decrypts an entry of encodedStrings with DES in CBC mode, then rebinds the
 * site to return that string as a constant. The static initializer runs first: it fixes seed,
 * fills encodedStrings from packed length-prefixed chunks, and derives hashMultiplier by
 * decrypting a block. LinkageCell caches the linked handles and sites, or the error from linking
 * them, in four slots shared by all threads.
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
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.key.Key;
import it.jalvedex.lpx.lib.kyori.adventure.key.KeyedValue;
import it.jalvedex.lpx.lib.kyori.examination.Examinable;
import it.jalvedex.lpx.lib.kyori.examination.ExaminableProperty;
import it.jalvedex.lpx.lib.kyori.examination.string.StringExaminer;

/**
 * Key and value are stored as given; equals and hashCode call their methods, so both must be
 * non-null for those calls to succeed.
 */
final class KeyValuePair<T> implements Examinable, KeyedValue<T> {

    private final Key key;
    private final T value;

    KeyValuePair(final Key key, final T value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public @NotNull Key key() {
        return this.key;
    }

    @Override
    public @NotNull T value() {
        return this.value;
    }

    @Override
    public boolean equals(final @Nullable Object other) {
        ControlFlowException.flags();
        if (this == other) return true;
        // Comparing classes rather than using instanceof keeps equality symmetric; with the class
        // final, only another KeyValuePair can match, whatever its type argument.
        if (other == null || this.getClass() != other.getClass()) return false;
        final KeyValuePair<?> pair = (KeyValuePair<?>) other;
        return this.key.equals(pair.key) && this.value.equals(pair.value);
    }

    @Override
    public int hashCode() {
        int hash = this.key.hashCode();
        // Multiplies the key's hash by the low 32 bits of hashMultiplier and adds the value's
        // hash, all in int arithmetic so overflow wraps; for example multiplier 31, key hash 2 and
        // value hash 5 give 67.
        hash = (int) hashMultiplier * hash + this.value.hashCode();
        return hash;
    }

    @Override
    public @NotNull Stream<? extends ExaminableProperty> examinableProperties() {
        // stringKey is XORed into each name lookup's key argument, so the lookup depends on seed
        // as well as on the constant written at the call.
        long stringKey = seed ^ 0x3ede66ed3426L;
        ControlFlowException.flags();
        // The first property carries the key and the second the value, each under a name obtained
        // through its own linked call site.
        final Stream<? extends ExaminableProperty> properties = Stream.of(
                ExaminableProperty.of(linkedString0(24900, 0x72caee29512ed7c9L ^ stringKey), this.key),
                ExaminableProperty.of(linkedString1(14876, 0x48b66d1da44f8c90L ^ stringKey), this.value)
        );
        if (FlowGuard.current() != null) {
            ControlFlowException.setFlags(new int[1]);
        }
        return properties;
    }

    @Override
    public String toString() {
        // Renders through examinableProperties, so the text shows key and value under their
        // decrypted names, with simple escaping applied.
        return this.examine(StringExaminer.simpleEscaping());
    }

    private final static long seed;
    /**
     * Ciphertext of each name, in the slot decryptString computes; decodedStrings caches the
     * plaintexts in matching slots, filled on first use.
     */
    private final static String[] encodedStrings;
    private final static String[] decodedStrings;
    // Thread Id -> [ Cipher, SecretKeyFactory, IvParameterSpec ]
    private final static Map threadCiphers;

    static {
        try {
            seed = 3629764697162L;
            threadCiphers = new HashMap<>(13);
            // The DES key bytes come from this value, taken big-endian: the most significant byte
            // first, then each lower byte in turn.
            long key = seed ^ 0x7fa9d2559324L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");

            byte[] bytes0 = new byte[8];
            bytes0[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i counting from
                // the top; for 0x0102030405060708, i = 1 yields 0x02.
                bytes0[i] = (byte) (key << i * 8 >>> 56);
            }
            // A zero IV is used, so decrypting each chunk depends only on the key and the
            // ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(bytes0)), new IvParameterSpec(new byte[8]));

            // The packed data is a sequence of chunks, each preceded by its length
            String[] strings = new String[2];
            int count = 0;
            String packed = "";
            int length = "".length();
            // The first chunk's length is fixed at 16; each later chunk's length is read from the
            // char just before it.
            char chunkLength = '\u0010';
            int pos = -1;
            while (true) {
                // Steps past the length char; starting pos at -1 makes the first chunk begin at
                // index 0.
                pos++;
                // Under ISO-8859-1 each char maps to one byte, so the ciphertext passes through
                // the String unchanged; each decrypted plaintext is interned.
                String decoded = decodeModifiedUtf8(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings[count++] = decoded;
                // Stops once the next position reaches the end of the packed data; otherwise the
                // char there gives the next chunk's length.
                if ((pos += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(pos);
            }
            encodedStrings = strings;
            decodedStrings = new String[2];

            // A separate cipher without padding, keyed from the same value and a zero IV, decrypts
            // the block that supplies hashMultiplier.
            Cipher multiplierCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory multiplierKeyFactory = SecretKeyFactory.getInstance("DES");

            byte[] bytes1 = new byte[8];
            bytes1[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes1[i] = (byte) (key << i * 8 >>> 56);
            }
            multiplierCipher.init(Cipher.DECRYPT_MODE, multiplierKeyFactory.generateSecret(new DESKeySpec(bytes1)), new IvParameterSpec(new byte[8]));

            byte[] b = multiplierCipher.doFinal(new byte[]{});
            // Packs the first eight decrypted bytes big-endian into a long, masking each with 0xFF
            // so sign extension cannot set higher bits.
            hashMultiplier = ((long) b[0] & 0xFF) << 56 |
                    ((long) b[1] & 0xFF) << 48 |
                    ((long) b[2] & 0xFF) << 40 |
                    ((long) b[3] & 0xFF) << 32 |
                    ((long) b[4] & 0xFF) << 24 |
                    ((long) b[5] & 0xFF) << 16 |
                    ((long) b[6] & 0xFF) << 8 |
                    ((long) b[7] & 0xFF);
        } catch (Throwable thrown) {
            // rethrow passes any failure out unchanged, checked exceptions included, so class
            // initialization fails with the original cause.
            throw rethrow(thrown);
        }
    }

    /**
     * Assigned in the static initializer above; only its low 32 bits reach hashCode.
     */
    private final static long hashMultiplier;

    /**
     * Decodes modified UTF-8 into chars. Bytes below 0xC0 map straight through, 0xC0 to 0xDF start
     * a two-byte sequence, and 0xE0 and above start a three-byte one. The output array is sized to
     * the input length, since every char uses at least one byte, and only the first idx chars are
     * kept.
     */
    private static String decodeModifiedUtf8(final byte[] utfBytes) {
        char[] chars = new char[utfBytes.length];
        int idx = 0;
        char ch;
        for (int i = 0, j = chars.length; i < j; i++) {
            ch = (char) (0xFF & utfBytes[i]);
            if (ch >= 0xc0) {
                if (ch < 0xe0) {
                    // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
                    chars[idx++] = (char) ((ch & 0x1F) << 6 | (utfBytes[++i] & 0x3F));
                } else if (i < j - 2) {
                    chars[idx++] = (char) ((ch & 0xF) << 12 | (utfBytes[++i] & 0x3F) << 6
                            | (utfBytes[++i] & 0x3F));
                }
            } else {
                chars[idx++] = ch;
            }
        }
        return new String(chars, 0, idx);
    }

    private static String decryptString(int position, long key) {
        try {
            // Recovers the slot by XORing position with the low 15 bits of key and a fixed
            // constant, so only the position and key paired at a call select its intended slot.
            int index = position ^ (int) (key & 32767) ^ 24289;
            // A slot is decrypted only while its cache entry is null; after that the stored
            // plaintext is returned directly.
            if (null == decodedStrings[index]) {
                Object[] ciphersObj;
                try {
                    Long threadId = Thread.currentThread().getId();
                    // Each thread gets its own Cipher, key factory and zero IV, keyed by thread
                    // id, because a Cipher carries state between init and doFinal.
                    ciphersObj = (Object[]) threadCiphers.get(threadId);
                    if (ciphersObj == null) {
                        ciphersObj = new Object[3];
                        ciphersObj[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphersObj[1] = SecretKeyFactory.getInstance("DES");
                        ciphersObj[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, ciphersObj);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                byte[] bytes = new byte[8];
                bytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; ++i) {
                    bytes[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(bytes);
                SecretKey secretkey = ((SecretKeyFactory) ciphersObj[1]).generateSecret(keySpec);

                ((Cipher) ciphersObj[0]).init(Cipher.DECRYPT_MODE, secretkey, (IvParameterSpec) ciphersObj[2]);
                byte[] encVal = encodedStrings[index].getBytes("ISO-8859-1");
                decodedStrings[index] = decodeModifiedUtf8(((Cipher) ciphersObj[0]).doFinal(encVal));
            }
            return decodedStrings[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * On the first call through a site, decrypts the string named by the int and long arguments,
     * then retargets the site to a constant handle that drops both arguments, so later calls
     * return the string without decrypting.
     */
    private static Object bootstrapStringConstant(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite,
            final String name, final Object[] args) {
        String str = decryptString((int) args[0], (long) args[1]);
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, str), 0, int.class, long.class));

        return str;
    }

    /**
     * Builds a MutableCallSite whose first target gathers the call's arguments into an Object[]
     * and forwards them, with lookup, the site itself and name bound in front, to the string
     * bootstrap; explicitCastArguments adapts the Object result to the site's type.
     */
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, mutableCallSite, name), type));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Throws any Throwable without declaring it by letting inference pick an unchecked T; the
     * return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links slot 0 on first use by running the site bootstrap with the (int, long) to String type,
     * then calls the site's current target with invokeExact, whose argument and return types must
     * match exactly. A linkage error is cached, so every later call rethrows it.
     */
    private static String linkedString0(int position, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(position, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Caches in slot 1 a static method handle of callSiteBootstrapType found on this class; a
     * reflective failure is converted to a LinkageError and cached instead.
     */
    private static MethodHandle callSiteBootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(KeyValuePair.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType callSiteBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like linkedString0 but links its own site in slot 2, so each property name keeps a
     * separate constant once linked.
     */
    private static String linkedString1(int position, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(position, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Caches in slot 3 a static handle of stringBootstrapType found on this class, converting and
     * caching lookup failures as slot 1 does.
     */
    private static MethodHandle stringBootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, MethodHandles.lookup().findStatic(KeyValuePair.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(3, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One linking attempt, holding the value on success or the error on failure, so get returns
     * the same value or rethrows the same error on every call.
     */
    private static final class LinkageCell {

        /**
         * Slots 0 and 2 hold the two call sites; slots 1 and 3 hold the two bootstrap handles.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored; when threads race, each returns that
            // stored cell, so a slot is set at most once.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * arguments[2], the requested type; Errors pass through and any other failure becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then casts its
         * result to the class in arguments[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps reflective failures to linkage errors: access to IllegalAccessError, a missing
         * method or field to NoSuchMethodError or NoSuchFieldError, anything else to
         * IncompatibleClassChangeError. A LinkageError cause is returned unchanged; otherwise the
         * cause, or the exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
    }

}
