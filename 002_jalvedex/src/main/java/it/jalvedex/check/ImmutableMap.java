/*
 * Holds a snapshot of option values keyed by object identity, and answers lookups, equality,
 * hashing and printing over it. Text for the null-check messages and for toString comes from three
 * helpers. Each helper links its own call site once, and that site's first call decrypts one entry
 * of a static DES-encrypted string table. The site then swaps its target for a constant handle, so
 * later calls return the same text without decrypting. The static initializer fills that table and
 * a numeric suffix when the class initializes. BootstrapLinkage cells keep the first linkage
 * result or failure, so later callers reuse it.
 */
package it.jalvedex.check;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ImmutableMap implements OptionState {

    /**
     * Shared instance with no entries; the constructor copies the temporary map it receives.
     */
    static final OptionState EMPTY = new ImmutableMap(new IdentityHashMap<>());
    /**
     * Keys compare by reference, so two distinct Option2 objects are separate entries even if they
     * would be equal.
     */
    final IdentityHashMap<Option2<?>, Object> values;

    ImmutableMap(final IdentityHashMap<Option2<?>, Object> map) {
        // Copying keeps later changes to the caller's map from showing through this instance.
        this.values = new IdentityHashMap<>(map);
    }

    @Override
    public boolean has(final @NotNull Option2<?> option) {
        // The message argument is evaluated on every call, even for a non-null option, so the
        // first call here links the call site for this message.
        final Option2<?> option1 = Objects.requireNonNull(option, messageForNullKey(5043, 0xc076686f35e6755L ^ key ^ 0x29fc75878372L));
        return this.values.containsKey(option1);
    }

    @Override
    public <V> V value(final @NotNull Option2<V> option) {
        final int bi = Flags.valueMode();
        // The stored value is cast with the option's own type class, so a value of another class
        // throws ClassCastException; an absent key gives null, which the cast lets through.
        final Object o = option.type().cast(this.values.get(Objects.requireNonNull(option, messageForNullOption(10163, 0xf312a50df5843cdL ^ key ^ 0x117a1da993e8L))));
        // With a nonzero value mode a missing entry comes back as null rather than the option's
        // default.
        if (bi != 0) {
            return (V) o;
        }
        // In the default mode a missing key or a stored null falls back to the option's default;
        // for example, EMPTY always answers option.defaultValue().
        if (o == null) {
            return option.defaultValue();
        }
        return (V) o;
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        final int bn = Flags.equalityMode();
        Object target = this;
        // With a nonzero equality mode, the same reference is equal at once, and o becomes the
        // target that the null check tests.
        if (bn != 0) {
            if (this == o) {
                return true;
            }
            target = o;
        }
        if (target == null) {
            return false;
        }

        Object candidate = this.getClass();
        // The classes must match exactly, not merely be assignable.
        if (bn != 0) {
            if (candidate != o.getClass()) {
                return false;
            }
            candidate = o;
        }

        final ImmutableMap map = (ImmutableMap) candidate;
        // Equal when both maps hold the same option objects bound to the same values.
        return Objects.equals(this.values, map.values);
    }

    @Override
    public int hashCode() {
        // Hashes only the map, in line with equals, which compares only the map.
        return Objects.hash(this.values);
    }

    @Override
    public String toString() {
        // The long suffix is narrowed to its low 16 bits and appended as a single character.
        return this.getClass().getSimpleName() + messageForToString(2885, 0x600edba87f40ab7fL ^ key ^ 0x788d3e0957afL) + this.values + (char) suffix;
    }

    /**
     * Mixed by XOR into every key passed to the message helpers and into the initializer's key, so
     * changing it changes each derived DES key.
     */
    private static final long key = 44772207359286L;
    /**
     * Encrypted table filled by the static initializer; decrypt picks an entry by a slot number
     * computed from its two arguments.
     */
    private static final String[] strings = new String[3];
    /**
     * Parallel to strings: slot i caches the decrypted text of strings[i] once it is first asked
     * for.
     */
    private static final String[] decryptedStrings = new String[strings.length];
    /**
     * Maps a thread id to that thread's Cipher, key factory and IV, so threads don't share one
     * Cipher object.
     */
    private static final Map cipherCache = new HashMap<>(13);
    private static final long suffix;

    static {
        try {
            // Shadows the field; the table key is the field XORed with a fixed constant.
            final long key = 0x3c70a10df4d5L ^ ImmutableMap.key;

            final Cipher decrypter = Cipher.getInstance("DES/CBC/PKCS5Padding");

            final SecretKeyFactory key_factory = SecretKeyFactory.getInstance("DES");
            final byte[] key_data = new byte[8];
            // DES key bytes are the long in big-endian order: 0x0102030405060708 gives bytes 01
            // through 08.
            key_data[0] = (byte) (0xff & (key >>> 7 * 8));

            // Shifting left by i bytes and then right by seven bytes isolates byte i; for i = 1
            // the top byte is shifted out and the former second byte lands in the low byte.
            for (int i = 1; i < 8; i++) key_data[i] = (byte) (0xff & (key << i * 8) >>> 7 * 8);
            final DESKeySpec key_spec = new DESKeySpec(key_data);

            // All-zero IV, the same IV that decrypt uses, so both decrypt the table the same way.
            final IvParameterSpec param_spec = new IvParameterSpec(new byte[8]);
            decrypter.init(Cipher.DECRYPT_MODE, key_factory.generateSecret(key_spec), param_spec);

            // the table is stored as chunks, each prefixed by the length of the next one
            final String blob = "";
            final int length = blob.length();
            int index = 0;
            // The first chunk has an implied length of 16 chars, and each later chunk is preceded
            // by one char that holds its length.
            char chunk = '\u0010';
            int offset = -1;
            while (true) {
                // The increment skips the length char read at the end of the previous pass; on the
                // first pass it moves offset from -1 to 0, so chunk one spans chars 0 to 15, its
                // successor's length sits at 16, and that chunk starts at 17.
                offset++;
                // ISO-8859-1 turns each char 0 to 255 into one byte, giving back the raw
                // ciphertext stored in the string.
                final byte[] encrypted = blob.substring(offset, offset + chunk).getBytes("ISO-8859-1");
                strings[index++] = decodeUtf8(decrypter.doFinal(encrypted)).intern();
                if ((offset += chunk) >= length) {
                    break;
                }
                chunk = blob.charAt(offset);
            }

            // A second cipher that strips no padding, so every decrypted byte is kept.
            final Cipher suffixDecrypter = Cipher.getInstance("DES/CBC/NoPadding");

            final SecretKeyFactory key_factory2 = SecretKeyFactory.getInstance("DES");
            final byte[] key_data2 = new byte[8];
            key_data2[0] = (byte) (0xff & (key >>> 7 * 8));

            for (int i2 = 1; i2 < 8; i2++) key_data2[i2] = (byte) (0xff & (key << i2 * 8) >>> 7 * 8);
            final DESKeySpec key_spec2 = new DESKeySpec(key_data2);

            final IvParameterSpec param_spec2 = new IvParameterSpec(new byte[8]);
            suffixDecrypter.init(Cipher.DECRYPT_MODE, key_factory2.generateSecret(key_spec2), param_spec2);

            final long suffixSeed = 1399001300833742427L;
            final byte[] data = suffixDecrypter.doFinal(new byte[]{});

            // big-endian long built from the eight decrypted bytes
            suffix = (data[0] & 0xffL) << 56 | (data[1] & 0xffL) << 48 | (data[2] & 0xffL) << 40 | (data[3] & 0xffL) << 32
                    | (data[4] & 0xffL) << 24 | (data[5] & 0xffL) << 16 | (data[6] & 0xffL) << 8 | data[7] & 0xffL;
        } catch (Throwable re) {
            // Passes the original throwable on unchecked; if it is not an Error, the JVM wraps it
            // in ExceptionInInitializerError and the class can't be used afterwards.
            throw rethrow(re);
        }
    }

    private static CheckException2 unwrap(final CheckException2 ce) {
        return ce;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 forms by hand into chars.
     */
    private static String decodeUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int index = 0;
        for (int i = 0, length = bytes.length; i < length; ++i) {
            int d = 0xff & bytes[i];
            // Bytes below 0xC0, whether ASCII or stray continuation bytes, become a char of the
            // same value.
            if (d < 0xc0) {
                chars[index++] = (char) d;
            } else if (d < 0xe0) {
                // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                chars[index++] = (char) ((char) ((char) (d & 0x1f) << 6) | (char) (bytes[++i] & 0x3f));
            } else if (i < length - 2) {
                chars[index++] = (char) ((char) ((char) (d & 0x0f) << 12) | (char) ((char) (bytes[++i] & 0x3f) << 6) | (char) (bytes[++i] & 0x3f));
            }
        }

        // Only the filled prefix is used, since multibyte forms yield fewer chars than bytes.
        return new String(chars, 0, index);
    }

    private static String decrypt(int index, long key) {
        try {
            // The slot depends on both arguments, so a caller must pass the matching pair; a slot
            // out of range throws ArrayIndexOutOfBoundsException, which is passed on as is.
            final int i = (index ^ ((int) (key & 0x7fff)) ^ 0x2a2);
            // Once a slot is filled it is returned without decrypting again.
            if (decryptedStrings[i] == null) {
                Object[] cipherData = null;
                try {
                    // Cipher objects hold state, so each thread gets its own set, built on its
                    // first call.
                    final Long threadId = Thread.currentThread().getId();
                    cipherData = (Object[]) cipherCache.get(threadId);
                    if (cipherData == null) {
                        cipherData = new Object[3];
                        cipherData[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherData[1] = SecretKeyFactory.getInstance("DES");
                        cipherData[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cipherData);
                    }
                } catch (final Exception e) {
                    throw new RuntimeException("", e);
                }
                final byte[] key_data = new byte[8];
                key_data[0] = (byte) (0xff & (key >>> 7 * 8));

                for (int k = 1; k < 8; k++) key_data[k] = (byte) (0xff & (key << k * 8) >>> 7 * 8);
                final DESKeySpec key_spec = new DESKeySpec(key_data);

                final SecretKey key1 = ((SecretKeyFactory) cipherData[1]).generateSecret(key_spec);

                ((Cipher) cipherData[0]).init(Cipher.DECRYPT_MODE, key1, (IvParameterSpec) cipherData[2]);

                // Reads the ciphertext bytes the same way the initializer does, one byte per char.
                final byte[] encrypted = strings[i].getBytes("ISO-8859-1");
                decryptedStrings[i] = decodeUtf8(((Cipher) cipherData[0]).doFinal(encrypted));
            }

            return decryptedStrings[i];
        } catch (Throwable re) {
            throw rethrow(re);
        }
    }

    /**
     * Memo cells for linkage results, one per slot: 0 the null-key site, 1 the bootstrap handle, 2
     * the null-option site, 3 the toString site, 4 the string-bootstrap handle.
     */
    private static final class BootstrapLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<BootstrapLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapLinkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins; a thread that loses the race returns the stored winner, so
            // every caller sees one result per cell.
            cells.compareAndSet(cell, null, new BootstrapLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again on every get, so a failed linkage fails the same
            // way each time.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
         * the requested type in args[2], as the JVM checks when linking a dynamic call site. These
         * failures, like any non-Error throwable, leave wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // Passing the result through identity of the class in args[2] checks it against
                // that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching linkage error. A cause that is
         * already a LinkageError is returned as is; otherwise the later checks override the
         * IncompatibleClassChangeError default.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so a checked throwable leaves unchanged; the return type lets
         * callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links slot 0's call site through bootstrap, then calls its target with (callSite, key). The
     * first call decrypts and installs a constant target, and later calls only return that
     * constant.
     */
    private static String messageForNullKey(final int callSite, final long key) {
        java.lang.invoke.CallSite site;
        try {
            BootstrapLinkage linkage = BootstrapLinkage.cells.get(0);
            if (linkage == null) {
                Object tmp = null;
                LinkageError failure = null;
                try {
                    tmp = BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError e) {
                    failure = e;
                }
                linkage = BootstrapLinkage.keep(0, tmp, failure);
            }

            site = (java.lang.invoke.CallSite) linkage.get();
        } catch (LinkageError error) {
            throw error;
        }
        try {
            // invokeExact needs the exact type (int, long)String, which the argument types and the
            // String cast give here.
            return (String) site.getTarget().invokeExact(callSite, key);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Finds the static bootstrap method of type bootstrapType in this class once and keeps the
     * handle, or the failure turned into a linkage error, in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(1);
        if (linkage == null) {
            Object handle = null;
            LinkageError failure = null;
            try {
                handle = MethodHandles.lookup().findStatic(ImmutableMap.class, "", bootstrapType());
            } catch (ReflectiveOperationException e) {
                failure = BootstrapLinkage.failure(e);
            } catch (LinkageError e) {
                failure = e;
            }
            linkage = BootstrapLinkage.keep(1, handle, failure);
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The standard bootstrap signature, (Lookup, String, MethodType) returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    /**
     * (int, long) returning String, which fits each message helper's arguments and the target of
     * its call site.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Like messageForNullKey but uses cell 2, so this message keeps its own linked site and cached
     * text.
     */
    private static String messageForNullOption(final int callSite, final long key) {
        java.lang.invoke.CallSite site;
        try {
            BootstrapLinkage linkage = BootstrapLinkage.cells.get(2);
            if (linkage == null) {
                Object tmp = null;
                LinkageError failure = null;
                try {
                    tmp = BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError e) {
                    failure = e;
                }
                linkage = BootstrapLinkage.keep(2, tmp, failure);
            }

            site = (java.lang.invoke.CallSite) linkage.get();
        } catch (LinkageError error) {
            throw error;
        }
        try {
            return (String) site.getTarget().invokeExact(callSite, key);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Like messageForNullKey but uses cell 3, for the separator text that toString uses.
     */
    private static String messageForToString(final int callSite, final long key) {
        java.lang.invoke.CallSite site;
        try {
            BootstrapLinkage linkage = BootstrapLinkage.cells.get(3);
            if (linkage == null) {
                Object tmp = null;
                LinkageError failure = null;
                try {
                    tmp = BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError e) {
                    failure = e;
                }
                linkage = BootstrapLinkage.keep(3, tmp, failure);
            }

            site = (java.lang.invoke.CallSite) linkage.get();
        } catch (LinkageError error) {
            throw error;
        }
        try {
            return (String) site.getTarget().invokeExact(callSite, key);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * On the first call, decrypts the entry chosen by the boxed (int, long) arguments and points
     * the site at a constant. For example, after a call with (10163, k) the site returns the same
     * text for any later arguments.
     */
    private static Object stringBootstrap(MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, String ignored, Object[] args) {
        final String value = decrypt(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // Dropping the leading int and long lets the constant handle match the site type (int,
        // long)String.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * Binds the lookup, this site and the name into stringBootstrap, and gathers the site's own
     * arguments into an Object[].
     */
    private static java.lang.invoke.CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        final java.lang.invoke.MutableCallSite callSite = new java.lang.invoke.MutableCallSite(type);
        try {
            final MethodHandle handle = MethodHandles.insertArguments(stringBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name);
            // explicitCastArguments boxes the int and long into the Integer and Long that
            // stringBootstrap unboxes, and casts its Object result to String.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return callSite;
        } catch (final Exception error) {
            // The message names the site's name and type, so a linking failure shows which call
            // site failed.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), error);
        }
    }

    /**
     * Finds stringBootstrap's handle once, in cell 4, with failures kept the same way as in
     * bootstrapHandle.
     */
    private static MethodHandle stringBootstrapHandle() {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(4);
        if (linkage == null) {
            Object handle = null;
            LinkageError failure = null;
            try {
                handle = MethodHandles.lookup().findStatic(ImmutableMap.class, "", stringBootstrapType());
            } catch (ReflectiveOperationException e) {
                failure = BootstrapLinkage.failure(e);
            } catch (LinkageError e) {
                failure = e;
            }
            linkage = BootstrapLinkage.keep(4, handle, failure);
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = new Class<?>[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = java.lang.invoke.MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }
}
