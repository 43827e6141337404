/*
 * Represents one axis of a block-NBT world position: an int value paired with a Coordinate.Type,
 * printed with a "~" prefix when the type is RELATIVE. The static initializer uses DES to split
 * and decrypt a packed string table under a key derived from seed, and it builds hashMultiplier
 * from a second DES-decrypted block. Property names and the null-type message are fetched through
 * per-slot call sites that route into decrypt, which caches each plaintext. Linkage keeps those
 * call sites and handles in a five-slot atomic array, so the first linked result for each slot is
 * reused.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.text.BlockNBTComponent.WorldPos;
import it.jalvedex.lpx.lib.kyori.examination.ExaminableProperty;

final class Coordinate implements WorldPos.Coordinate {

    private final int value;
    private final WorldPos.Coordinate.Type type;

    /**
     * The base value that is XORed with a per-use constant to form the DES keys in the initializer
     * and the seed arguments passed to the call sites.
     */
    private static final long seed;
    /**
     * Cipher strings split out of the packed data, one per index, which decrypt reads by position.
     */
    private static final String[] table;
    /**
     * Plaintexts of table entries, filled lazily by decrypt. A null entry means that index has not
     * been decrypted yet.
     */
    private static final String[] cache;
    /**
     * Per-thread Cipher, SecretKeyFactory and zero-IV triples, keyed by thread id, so that decrypt
     * reuses these objects instead of building them on every miss.
     */
    private static final Map cipherCache;
    /**
     * Only the low 32 bits of this value are used, as the multiplier in hashCode.
     */
    private static final long hashMultiplier;

    static {
        try {
            seed = 91284598482802L;
            cipherCache = new HashMap<>(13);
            long key = seed ^ 0x24c5540f68eeL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The key is laid out big-endian: the top byte of key goes into keyBytes[0], and each
            // loop pass shifts a lower byte to the top and takes it. For example, key << 8 >>> 56
            // yields bits 55..48 for keyBytes[1].
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int keyI = 1; keyI < 8; keyI++) {
                keyBytes[keyI] = (byte) ((int) (key << keyI * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[3];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            // each encrypted chunk is prefixed by its length
            char chunkLength = '\u0010';
            // Starts at -1 because the loop increments before reading. The first chunk therefore
            // begins at 0, and each later increment skips the length character read at the end of
            // the previous pass.
            int offset = -1;
            while (true) {
                offset++;
                // Each chunk is read as ISO-8859-1 so that every char maps to exactly one
                // ciphertext byte before decryption.
                String entry = decode_utf8(cipher.doFinal(data.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                decoded[count++] = entry;
                // The loop stops once the offset reaches the end of the data. Otherwise the
                // character at the new offset gives the next chunk's length.
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = data.charAt(offset);
            }
            table = decoded;
            cache = new String[3];
            Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory skf1 = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes1 = new byte[8];
            keyBytes1[0] = (byte) ((int) (key >>> 56));
            for (int keyI = 1; keyI < 8; keyI++) {
                keyBytes1[keyI] = (byte) ((int) (key << keyI * 8 >>> 56));
            }
            longCipher.init(2, skf1.generateSecret(new DESKeySpec(keyBytes1)), new IvParameterSpec(new byte[8]));
            byte[] b = longCipher.doFinal(new byte[]{});
            // The first eight decrypted bytes are packed big-endian, with b[0] becoming the most
            // significant byte.
            hashMultiplier = ((long) (b[0]) & 255L) << 56 | ((long) (b[1]) & 255L) << 48 | ((long) (b[2]) & 255L) << 40 | ((long) (b[3]) & 255L) << 32
                    | ((long) (b[4]) & 255L) << 24 | ((long) (b[5]) & 255L) << 16 | ((long) (b[6]) & 255L) << 8 | (long) (b[7]) & 255L;
        } catch (Throwable t) {
            // Any failure escapes without being declared. Because it is thrown from a static
            // initializer, the JVM reports any non-Error as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    Coordinate(final int value, @NotNull final WorldPos.Coordinate.Type type) {
        long key = Coordinate.seed ^ 0x1b124cd1307fL;
        this.value = value;
        // The message argument is evaluated before requireNonNull runs, so the constructor_site
        // call site is invoked on every construction, not only when type is null.
        this.type = Objects.requireNonNull(type, constructor_site(324, 0x58ee83e8894b195eL ^ key));
    }

    @Override
    public int value() {
        return this.value;
    }

    @Override
    @NotNull
    public WorldPos.Coordinate.Type type() {
        return this.type;
    }

    @Override
    @NotNull
    public Stream<? extends ExaminableProperty> examinableProperties() {
        long key = Coordinate.seed ^ 0x6e96a2280f1eL;
        // Each property name comes from its own call site. The value is listed first, then the
        // type.
        return Stream.of(new ExaminableProperty[]{ExaminableProperty.of(first_property_site(14904, 0x63c8ec79ce69d42L ^ key), this.value),
                ExaminableProperty.of(second_property_site(2017, 0x77ad640b0b762099L ^ key), this.type)});
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        // The normal comparison runs only while StyleHelper.fromCache() returns null. On that
        // path, identity returns true, an object that is not a WorldPos.Coordinate returns false,
        // and otherwise both value and type must match. Any implementation of the interface can
        // therefore compare equal, not only this class.
        PacketWrapper[] flags = StyleHelper.fromCache();
        Object candidate = this;
        if (flags == null) {
            if (this == other) {
                return true;
            }
            candidate = other;
        }
        if (flags == null) {
            if (!(candidate instanceof WorldPos.Coordinate)) {
                return false;
            }
            candidate = other;
        }
        WorldPos.Coordinate that = (WorldPos.Coordinate) candidate;
        if (flags == null && this.value() != that.value()) {
            return false;
        }
        return this.type() == that.type();
    }

    @Override
    public int hashCode() {
        int i = this.value;
        // Overflow wraps silently. Objects with equal value and type produce the same hash,
        // because the multiplier is fixed once per class load.
        i = (int) Coordinate.hashMultiplier * i + this.type.hashCode();
        return i;
    }

    @Override
    public String toString() {
        // For example, RELATIVE with value 5 gives "~5", and ABSOLUTE with value 5 gives "5".
        return (new StringBuilder()).append(this.type == WorldPos.Coordinate.Type.RELATIVE ? "~" : "").append(this.value).toString();
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars. Bytes below 192 are copied
     * unchanged, and a three-byte lead with fewer than two bytes after it produces no char.
     * Example: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9. The output never has more chars than the
     * input has bytes, so ch is sized to len.
     */
    private static String decode_utf8(byte[] b) {
        int count = 0;
        int len = b.length;
        char[] ch = new char[len];
        int i = 0;

        while (i < len) {
            int unit;
            if ((unit = 255 & b[i]) < 192) {
                ch[count++] = (char) unit;
            } else if (unit < 224) {
                unit = (char) ((char) (unit & 31) << 6);
                ch[count++] = (char) (unit | (char) (b[++i] & 63));
            } else if (i < len - 2) {
                unit = (char) ((char) (unit & 15) << 12);
                unit = (char) (unit | (char) (b[++i] & 63) << 6);
                ch[count++] = (char) (unit | (char) (b[++i] & 63));
            }

            ++i;
        }

        return new String(ch, 0, count);
    }

    // Decrypts the table entry selected by index and seed once, then serves it from the cache.
    private static String decrypt(int i, final long seed) {
        try {
            // The caller's index is XORed with the low 15 bits of seed and a constant to get the
            // real table slot. The result must fall inside the three-entry table, or the array
            // access throws.
            i = i ^ (int) (seed & 32767L) ^ 20246;
            if (Coordinate.cache[i] == null) {
                Object[] cipher;
                try {
                    // Cipher instances are stateful and are re-initialised on each cache miss, so
                    // every thread keeps its own instance.
                    Long curThreadId = Long.valueOf(Thread.currentThread().getId());
                    cipher = (Object[]) Coordinate.cipherCache.get(curThreadId);
                    if (cipher == null) {
                        cipher = new Object[3];
                        cipher[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipher[1] = SecretKeyFactory.getInstance("DES");
                        cipher[2] = new IvParameterSpec(new byte[8]);
                        Coordinate.cipherCache.put(curThreadId, cipher);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                byte[] keyBytes = new byte[8];
                // Builds the key with the same big-endian layout as the initializer, but from the
                // caller's seed.
                keyBytes[0] = (byte) ((int) (seed >>> 56));
                for (int keyI = 1; keyI < 8; keyI++) {
                    keyBytes[keyI] = (byte) ((int) (seed << keyI * 8 >>> 56));
                }
                DESKeySpec key = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipher[1]).generateSecret(key);
                ((Cipher) cipher[0]).init(2, secretKey, (IvParameterSpec) cipher[2]);
                byte[] cipherBytes = Coordinate.table[i].getBytes("ISO-8859-1");
                Coordinate.cache[i] = decode_utf8(((Cipher) cipher[0]).doFinal(cipherBytes));
            }
            return Coordinate.cache[i];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * cs holds the int index and long seed that asCollector gathered. After the first decrypt, the
     * site's target is replaced by a constant handle that drops both arguments, so later calls
     * through that site return the string without reaching decrypt.
     */
    private static Object string_bootstrap(MethodHandles.Lookup lls, MutableCallSite ssc, String name, Object[] cs) {
        String decoded = decrypt(((Integer) cs[0]).intValue(), ((Long) cs[1]).longValue());
        MethodHandle handle = MethodHandles.constant(String.class, decoded);
        handle = MethodHandles.dropArguments(handle, 0, new Class[]{Integer.TYPE, Long.TYPE});
        ssc.setTarget(handle);
        return decoded;
    }

    /**
     * Creates a MutableCallSite whose initial target is string_bootstrap, with lookup, site and
     * name bound in front and the call's own arguments collected into an Object[].
     * explicitCastArguments then adapts the Object return to the String that methodType expects.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType methodType) {
        MutableCallSite site = new MutableCallSite(methodType);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(string_bootstrap_mh()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, caller, site, invokedName), methodType));
            return site;
        } catch (Exception e) {
            // Wraps the failure with the requested name and type for context.
            throw new RuntimeException((new StringBuilder()).append("").append(" : ").append(invokedName).append(" : ").append(methodType.toString()).toString(), e);
        }
    }

    /**
     * The cast to T is erased at runtime, so checked exceptions pass through without being
     * declared. The RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Slot 0: links once through Linkage.site using bootstrap_mh and site_mt, and stores either
     * the call site or the LinkageError. It then calls the current target with index and seed. A
     * stored error is rethrown on every later call.
     */
    private static String constructor_site(final int index, final long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrap_mh(), MethodHandles.lookup(), "", site_mt()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches a static handle of type bootstrap_mt. Reflective failures are converted by
     * Linkage.failure and stored, so the lookup is not retried.
     */
    private static MethodHandle bootstrap_mh() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Coordinate.class, "", bootstrap_mt()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrap_mt() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType site_mt() {
        // Must match the (int, long) to String shape of the invokeExact calls exactly, or
        // invocation throws WrongMethodTypeException.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Works the same way as constructor_site but uses slot 2, so this site caches its own string.
     */
    private static String first_property_site(final int index, final long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrap_mh(), MethodHandles.lookup(), "", site_mt()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Works the same way as constructor_site but uses slot 3.
     */
    private static String second_property_site(final int index, final long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrap_mh(), MethodHandles.lookup(), "", site_mt()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 4 caches the handle to string_bootstrap that bootstrap wraps, with the same error
     * handling as slot 1.
     */
    private static MethodHandle string_bootstrap_mh() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(Coordinate.class, "", string_bootstrap_mt()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType string_bootstrap_mt() {
        // The parameter order must match the insertArguments call in bootstrap: lookup, site,
        // name, then the collected array.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    // Holds a lazily linked call site or handle, or the linkage error it failed with.
    private static final class Linkage {
        /**
         * Slots 0, 2 and 3 hold call sites. Slots 1 and 4 hold bootstrap handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot. If two threads link the same slot at once, the
         * first stored result wins and both callers get it back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored linkage error is thrown on every access instead of a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap result is a CallSite whose target type equals the requested
         * type in callerData[2]. Errors propagate unchanged, and any other failure is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... callerData) {
            try {
                Object object = bootstrap.invokeWithArguments(callerData);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(callerData[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first. It passes
         * the result through an identity handle of the type in callerData[2], which casts the
         * result to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... callerData) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) callerData[2]).invoke(bootstrap.invokeWithArguments(callerData));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps reflective exceptions to LinkageError subtypes. A LinkageError cause is returned as
         * is. Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError, with the original cause or the exception
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Uses the same erased-cast rethrow as the outer class, so link failures keep their
         * original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
