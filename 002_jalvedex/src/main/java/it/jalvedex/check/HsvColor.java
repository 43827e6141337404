/*
 * Holds a hue, saturation and value triple and exposes it through the HSVLike accessors, with
 * equality and hashing over the three components. The constructor checks each component against
 * the 0 to 1 range before storing it. The range error's message text is not stored plainly. The
 * static initializer DES-decrypts a packed table into encryptedStrings, and rangeMessageStart and
 * rangeMessageEnd reach decryptString through lazily linked call sites kept in CachedLinkage. Each
 * call site decrypts its string once and then rebinds itself to a constant, so later failures
 * reuse the cached text.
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
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.internal.Internals;
import it.jalvedex.lpx.lib.kyori.adventure.util.HSVLike;
import it.jalvedex.lpx.lib.kyori.adventure.util.ShadyPines;

final class HsvColor implements HSVLike {

    /**
     * All three components lie in the closed range 0 to 1, because the constructor validates them
     * before assignment.
     */
    private final float hue;
    private final float saturation;
    private final float value;


    /**
     * Each component is validated before any field is written, so a rejected value throws
     * IllegalArgumentException and no instance is produced.
     */
    HsvColor(final float hue, final float saturation, final float value) {
        requireInsideRange(hue, "");
        requireInsideRange(saturation, "");
        requireInsideRange(value, "");
        this.hue = hue;
        this.saturation = saturation;
        this.value = value;
    }


    @Override
    public float h() {
        return hue;
    }


    @Override
    public float s() {
        return saturation;
    }


    @Override
    public float v() {
        return value;
    }


    private static void requireInsideRange(final float component, final String name) throws IllegalArgumentException {
        // Derives a per-call key from the class seed. Each message half XORs it with its own
        // constant, so decryptString receives the key for that string's slot.
        long key = seed ^ 0x47eb0088a8c3L;
        // The bounds are inclusive: 0.0 and 1.0 pass, while 1.01 or -0.5 throws.
        if (component < 0 || component > 1) {
            // The message is assembled as the name, the decrypted prefix, the rejected value, then
            // the decrypted suffix.
            throw new IllegalArgumentException(name + rangeMessageStart(24370, 0x5bb7675ba6b2c94eL ^ key) + component
                    + rangeMessageEnd(5581, 0x63c0496bbdc803b0L ^ key));
        }
    }


    @Override
    public boolean equals(@Nullable final Object other) {
        int[] flags = FlowFlags.get();
        if (flags != null) {
            return ShadyPines.equals(hue, hue);
        }

        // The identity check skips the three float comparisons when an object is compared with
        // itself.
        if (this == other) {
            return true;
        }

        // instanceof is false for null, so a null argument reaches this branch and returns false.
        if (!(other instanceof HsvColor)) {
            return false;
        }

        final HsvColor that = (HsvColor) other;
        return ShadyPines.equals(that.hue, hue) && ShadyPines.equals(that.saturation, saturation) && ShadyPines.equals(that.value, value);
    }


    @Override
    public int hashCode() {
        FlowFlags.get();
        // Objects.hash boxes the three floats and combines them in field order, matching the
        // fields that equals compares.
        int hash = Objects.hash(hue, saturation, value);
        if (FlowMarker.get() != null) {
            FlowFlags.set(new int[4]);
        }
        return hash;
    }


    @Override
    public String toString() {
        return Internals.toString(this);
    }

    /**
     * Fixed at class initialization and mixed into every key, both the table key at load time and
     * the per-message keys in requireInsideRange.
     */
    private static final long seed;
    /**
     * Holds the table after the first decryption layer. Its entries are ISO-8859-1 text that
     * decryptString decrypts a second time.
     */
    private static final String[] encryptedStrings;
    /**
     * A lazy cache parallel to encryptedStrings. A null slot means that string has not been
     * decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and all-zero IV, so each thread
     * reuses its own Cipher rather than building one per string.
     */
    private static final Map threadCiphers = new HashMap(13);

    static {
        try {
            seed = 55064513558326L;
            // Unpacks the encrypted string table; each entry is decrypted again on first use
            long key = seed ^ 0x193f899d0b57L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key big-endian into eight DES key bytes. Byte i is taken by
            // shifting left 8i bits and then right 56, so a key of 0x0102030405060708 gives the
            // bytes 01 through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, the same IV decryptString
            // uses.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char chunkLength = 'H';
            int offset = -1;
            while (true) {
                offset++;
                // Each chunk is turned into bytes with ISO-8859-1, so each char maps to exactly
                // one byte before decryption; the result is then decoded and interned.
                String unpacked = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings[count++] = unpacked;
                // Moves past the chunk. The character found at the new offset gives the next
                // chunk's length, and the increment at the top of the loop then steps over that
                // length character.
                if ((offset += chunkLength) >= packedLength) {
                    break;
                }
                chunkLength = packed.charAt(offset);
            }
            encryptedStrings = strings;
            decryptedStrings = new String[2];
        } catch (Throwable thrown) {
            // Rethrows checked cryptographic exceptions unchanged through sneakyThrow instead of
            // wrapping them.
            throw sneakyThrow(thrown);
        }
    }

    private static String decryptString(int decryptedStringIndex, long key) {
        try {
            // Unmasks the caller's index with the low 15 bits of its key and a fixed constant, so
            // the key that decrypts a string also selects its slot.
            decryptedStringIndex = decryptedStringIndex ^ (int) (key & 32767L) ^ 2440;
            // Only the first request for a slot pays for key setup and decryption. Later calls
            // return the cached String.
            if (decryptedStrings[decryptedStringIndex] == null) {
                Object[] cipherAndSecretKeyFactory;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cipherAndSecretKeyFactory = (Object[]) threadCiphers.get(threadId);
                    if (cipherAndSecretKeyFactory == null) {
                        cipherAndSecretKeyFactory = new Object[3];
                        cipherAndSecretKeyFactory[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherAndSecretKeyFactory[1] = SecretKeyFactory.getInstance("DES");
                        cipherAndSecretKeyFactory[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, cipherAndSecretKeyFactory);
                    }
                } catch (Exception exception) {
                    throw new RuntimeException("", exception);
                }
                byte[] keyBytes = new byte[8];
                // Splits the key into bytes big-endian, the same way as in the static initializer.
                keyBytes[0] = (byte) ((int) (key >>> 56));

                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherAndSecretKeyFactory[1]).generateSecret(keySpec);
                ((Cipher) cipherAndSecretKeyFactory[0]).init(2, secretKey, (IvParameterSpec) cipherAndSecretKeyFactory[2]);
                // The stored text goes back to raw bytes through ISO-8859-1, which reverses the
                // one-char-per-byte form it was kept in.
                byte[] encrypted = encryptedStrings[decryptedStringIndex].getBytes("ISO-8859-1");
                decryptedStrings[decryptedStringIndex] = decodeUtf8(((Cipher) cipherAndSecretKeyFactory[0]).doFinal(encrypted));
            }

            return decryptedStrings[decryptedStringIndex];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decodes the 1-, 2- and 3-byte UTF-8 forms without validating them. A lead byte below 192 is
     * copied as a single char, so a stray continuation byte comes through as a Latin-1 character.
     */
    private static String decodeUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int charIndex = 0;

        for (int i = 0; i < bytes.length; ++i) {
            int maxUtf8bytes = 255 & bytes[i];
            if (maxUtf8bytes < 192) {
                chars[charIndex++] = (char) maxUtf8bytes;
            } else if (maxUtf8bytes < 224) {
                // Two-byte form: for 0xC3 0xA9 the result is (0x03 << 6) | 0x29 = 0xE9.
                chars[charIndex++] = (char) ((char) (maxUtf8bytes & 31) << 6 | (char) (bytes[++i] & 63));
            } else if (i < bytes.length - 2) {
                chars[charIndex++] = (char) ((char) (maxUtf8bytes & 15) << 12 | (char) (bytes[++i] & 63) << 6 | (char) (bytes[++i] & 63));
            }
        }

        // The output never holds more chars than there are input bytes, which is why chars is
        // sized to bytes.length.
        return new String(chars, 0, charIndex);
    }

    // Resolves the string on first call and replaces the site's target with a constant
    private static Object bootstrapStringSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
        // arguments holds the boxed int index and long key collected from the call.
        String decrypted = decryptString(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
        // dropArguments makes the constant accept and ignore the (int, long) pair. This keeps the
        // site's type, so later invocations skip decryption entirely.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decrypted), 0, int.class, long.class));
        return decrypted;
    }

    /**
     * Creates a call site of the requested type. Its first target collects every call argument
     * into an Object[] and forwards it, with the lookup, site and name prepended, to the
     * string-site handle. explicitCastArguments adapts the Object result to the site's String
     * return.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringSiteHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception exception) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), exception);
        }
    }

    /**
     * Erasure makes the cast to T unchecked, so a checked Throwable leaves without being declared
     * or wrapped. The RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String rangeMessageStart(int index, long key) {
        // Links the call site once into cache slot 0, then invokes it with (index, key). A
        // LinkageError from linking is cached too, so every later call rethrows that same error.
        CachedLinkage linked = CachedLinkage.cache.get(0);
        if (linked == null) {
            try {
                linked = CachedLinkage.keep(0, CachedLinkage.linkageSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
            } catch (LinkageError error) {
                linked = CachedLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the exact (int, long)String shape, which the cast and the
            // argument types supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CachedLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Resolves the bootstrap method into slot 1. Reflective failures are converted to
        // LinkageError so CachedLinkage can store them.
        CachedLinkage linked = CachedLinkage.cache.get(1);
        if (linked == null) {
            try {
                linked = CachedLinkage.keep(1, MethodHandles.lookup().findStatic(HsvColor.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CachedLinkage.keep(1, null, CachedLinkage.linkageFailure(error));
            } catch (LinkageError error) {
                linked = CachedLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapMethodType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType decryptMethodType() {
        Class<?>[] types = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String rangeMessageEnd(int index, long key) {
        // Works the same way as rangeMessageStart but uses slot 2, so the two message halves keep
        // separate call sites and separately cached strings.
        CachedLinkage linked = CachedLinkage.cache.get(2);
        if (linked == null) {
            try {
                linked = CachedLinkage.keep(2, CachedLinkage.linkageSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
            } catch (LinkageError error) {
                linked = CachedLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CachedLinkage.pass(thrown);
        }
    }

    private static MethodHandle stringSiteHandle() {
        // Resolves the handle of bootstrapStringSite's type into slot 3, which bootstrap uses as
        // the first target of each new site.
        CachedLinkage linked = CachedLinkage.cache.get(3);
        if (linked == null) {
            try {
                linked = CachedLinkage.keep(3, MethodHandles.lookup().findStatic(HsvColor.class, "", bootstrapStringSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CachedLinkage.keep(3, null, CachedLinkage.linkageFailure(error));
            } catch (LinkageError error) {
                linked = CachedLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapStringSiteType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Write-once slots, each holding either a linked value or the error from linking it. Slots 0
     * and 2 hold call sites, and slots 1 and 3 hold method handles.
     */
    private static final class CachedLinkage {
        static final AtomicReferenceArray<CachedLinkage> cache = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError failure;

        CachedLinkage(Object value, LinkageError failure) {
            this.value = value;
            this.failure = failure;
        }

        static CachedLinkage keep(int index, Object value, LinkageError failure) {
            // compareAndSet keeps the first stored entry. A thread that loses a race discards its
            // own entry and returns the winner's, so every caller sees one result per slot.
            cache.compareAndSet(index, null, new CachedLinkage(value, failure));
            return cache.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every access, so linking is never retried.
            if (this.failure != null) {
                throw this.failure;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap and checks that it returned a CallSite whose target type equals
         * the MethodType passed as arguments[2]. Errors pass through unchanged, and any other
         * Throwable becomes a BootstrapMethodError.
         */
        static Object linkageSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object linkageValue(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError linkageFailure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the default
            // IncompatibleClassChangeError is replaced by the matching access, method or field
            // error.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The new error's cause is the original cause when there is one, otherwise the
                // reflective exception itself.
                error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
