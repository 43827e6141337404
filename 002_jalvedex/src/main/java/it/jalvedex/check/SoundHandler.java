/*
 * Base SoundStop that keeps an optional Sound.Source and leaves the sound key to subclasses;
 * equality, hashing and examination combine the two. Its string constants are stored encrypted.
 * The static initializer decrypts a length-prefixed blob with DES into a string table and derives
 * a hash factor from a second DES pass. Property names are fetched through mutable call sites that
 * are built lazily and cached in Linkage cells. On first use a site decrypts the string through
 * decrypt and rebinds itself to a constant, so later calls skip the cipher.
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
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.internal.Internals;
import it.jalvedex.lpx.lib.kyori.adventure.key.Key;
import it.jalvedex.lpx.lib.kyori.adventure.sound.Sound;
import it.jalvedex.lpx.lib.kyori.adventure.sound.SoundStop;
import it.jalvedex.lpx.lib.kyori.examination.ExaminableProperty;

/**
 * Subclasses supply sound(); this class holds only the source given at construction.
 */
abstract class SoundHandler implements SoundStop {
    /**
     * Created in the static initializer as an anonymous subclass whose source and sound are both
     * null.
     */
    static final SoundStop EMPTY;

    private final @Nullable Sound.Source origin;

    private static final long seed = 135810681653631L;
    /**
     * Encrypted table filled by the static initializer; decrypt reads a slot only if its
     * cachedStrings entry is still null.
     */
    private static final String[] strings;
    /**
     * Same length as the encrypted table; each slot is filled once, on its first decrypt, and then
     * returned as is.
     */
    private static final String[] cachedStrings;
    /**
     * Maps a thread id to that thread's cipher, key factory and zero IV, so a thread reuses one
     * set once it is made.
     */
    private static final Map threadContexts;
    /**
     * Only its low 32 bits are used, as the multiplier in hashCode.
     */
    private static final long hashFactor;

    static {
        try {
            threadContexts = new HashMap(13);
            // Every DES key here is a long split into eight bytes, most significant first. For
            // example, 0x0102030405060708 becomes the bytes 01 through 08.
            long key = seed ^ 0x618a2fd4f936L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each packed entry is preceded by its length, the first one is 16 characters long
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            char chunk = '\u0010';
            // Starts at -1 and is increased before each substring, so each entry is read starting
            // just past the length character from the previous round.
            int offset = -1;
            while (true) {
                offset++;
                String value = decodeBytes(cipher.doFinal(packed.substring(offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
                decoded[count++] = value;
                if ((offset += chunk) >= length) {
                    break;
                }
                // The character just after the current entry gives the length of the next entry.
                chunk = packed.charAt(offset);
            }
            strings = decoded;
            cachedStrings = new String[2];

            Cipher hashCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory hashKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] hashKeyBytes = new byte[8];
            hashKeyBytes[0] = (byte)((int)(key >>> 56));

            for(int index = 1; index < 8; ++index) {
                hashKeyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
            }

            hashCipher.init(2, hashKeyFactory.generateSecret(new DESKeySpec(hashKeyBytes)), new IvParameterSpec(new byte[8]));
            long unusedKey = -5086829844599159809L;
            byte[] block = hashCipher.doFinal(new byte[0]);
            // Puts together a long from the first eight decrypted bytes, most significant byte
            // first.
            hashFactor = ((long)block[0] & 255L) << 56 | ((long)block[1] & 255L) << 48 | ((long)block[2] & 255L) << 40 | ((long)block[3] & 255L) << 32 | ((long)block[4] & 255L) << 24 | ((long)block[5] & 255L) << 16 | ((long)block[6] & 255L) << 8 | (long)block[7] & 255L;
            EMPTY = new SoundHandler(null) { @Override public Key sound() { return null; } };
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    SoundHandler(final @Nullable Sound.Source origin) {
        this.origin = origin;
    }

    @Override
    public @Nullable Sound.Source source() {
        return this.origin;
    }

    @Override
    public boolean equals(final @Nullable Object that) {
        int[] flags = CheckManager2.flags();
        Object other = this;
        if (flags != null) {
            if (this == that) {
                return true;
            }

            if (!(that instanceof SoundHandler)) {
                return false;
            }

            other = that;
        }

        final SoundHandler o = (SoundHandler)other;
        boolean sameSound = Objects.equals(this.sound(), o.sound());
        // Without flags only the sound is compared
        if (flags == null) {
            return sameSound;
        }

        // With flags present, both the sound key and the source must match, and Objects.equals
        // treats two nulls as equal.
        return sameSound && Objects.equals(this.origin, o.origin);
    }

    @Override
    public int hashCode() {
        int soundHash;
        // Multiplies the sound's hash by the low 32 bits of hashFactor and adds the source's hash;
        // a null sound or source counts as 0.
        return (soundHash = Objects.hashCode(this.sound())) * (int)hashFactor + Objects.hashCode(this.origin);
    }

    @Override
    public @NotNull Stream<? extends ExaminableProperty> examinableProperties() {
        // Each property name comes from a call site given an index and a long. The long is XORed
        // with a key derived from seed, and the two properties are the sound key and the source.
        long key = seed ^ 0x46179b572113L;
        return Stream.of(
                ExaminableProperty.of(linkedString(26257, 0x5c832724cf4d0be4L ^ key), this.sound()),
                ExaminableProperty.of(linkedStringAlt(31719, 0x2a2874cf571f1693L ^ key), this.origin)
        );
    }

    @Override
    public String toString() {
        return Internals.toString(this);
    }

    // Decodes modified UTF-8 style bytes into a string
    private static String decodeBytes(byte[] bytes) {
        int written = 0;
        int length = bytes.length;
        char[] chars = new char[length];

        for(int index = 0; index < length; ++index) {
            int current;
            // Bytes below 0xC0 are copied as single characters. Bytes from 0xC0 to 0xDF begin a
            // two-byte sequence, and higher bytes begin a three-byte one.
            if ((current = 255 & bytes[index]) < 192) {
                chars[written++] = (char)current;
            } else {
                if (current < 224) {
                    // Two-byte case: for example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 233, which is
                    // 'é'. The second byte is read without a bounds check.
                    char high = (char)((char)(current & 31) << 6);
                    char combined = (char)(high | (char)(bytes[++index] & 63));
                    chars[written++] = combined;
                    continue;
                }

                // A three-byte sequence that lacks two following bytes is dropped without writing
                // a character.
                if (index < length - 2) {
                    char high = (char)((char)(current & 15) << 12);
                    char middle = (char)(high | (char)(bytes[++index] & 63) << 6);
                    high = (char)(middle | (char)(bytes[++index] & 63));
                    chars[written++] = high;
                }
            }
        }

        return new String(chars, 0, written);
    }

    // Decrypts the string in the slot picked by index and key, caching the result
    private static String decrypt(int index, long key) {
        try {
            // The slot is index XOR the low 15 bits of key XOR 1304, so the same slot can be
            // reached with different index and key pairs. The value must fall within the
            // two-element tables.
            int slot = index ^ (int)(key & 32767L) ^ 1304;

            if (cachedStrings[slot] == null) {
                Object[] context;
                try {
                    Long threadId = Thread.currentThread().getId();
                    if ((context = (Object[])threadContexts.get(threadId)) == null) {
                        context = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        threadContexts.put(threadId, context);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)((int)(key >>> 56));

                for(int position = 1; position < 8; ++position) {
                    keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory)context[1]).generateSecret(spec);
                ((Cipher)context[0]).init(2, secretKey, (IvParameterSpec)context[2]);

                byte[] encrypted = strings[slot].getBytes("ISO-8859-1");
                // The key bytes come from the same long that chose the slot. The result is cached,
                // so later calls for this slot skip the cipher.
                cachedStrings[slot] = decodeBytes(((Cipher)context[0]).doFinal(encrypted));
            }

            return cachedStrings[slot];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
        String value = decrypt((Integer)arguments[0], (Long)arguments[1]);
        // The constant handle is given two ignored (int, long) parameters so it fits the site's
        // type. After this, every call through the site returns the cached string without
        // decrypting.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, new Class[]{Integer.TYPE, Long.TYPE}));
        return value;
    }

    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            // asCollector packs the site's own arguments into an Object[], and insertArguments
            // binds lookup, site and name in front of them. explicitCastArguments then adapts the
            // handle to the site's exact type.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(constantBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name}), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(" : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * The generic cast is erased, so a checked throwable is thrown as it is, without wrapping or a
     * throws clause. The return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedString(int index, long key) {
        Linkage linked;
        // Cell 0 holds this method's call site, or the LinkageError from building it, which get()
        // throws on every later call.
        if ((linked = SoundHandler.Linkage.cells.get(0)) == null) {
            try {
                linked = SoundHandler.Linkage.keep(0, SoundHandler.Linkage.site(linkBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = SoundHandler.Linkage.keep(0, (Object)null, error);
            }
        }

        try {
            // invokeExact needs the (int, long) to String type exactly, which is the type
            // Linkage.site checked when the site was built.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw SoundHandler.Linkage.pass(thrown);
        }
    }

    private static MethodHandle linkBootstrap() {
        Linkage linked;
        if ((linked = SoundHandler.Linkage.cells.get(1)) == null) {
            try {
                // Cell 1 caches the bootstrap handle found by name and bootstrapType. A reflective
                // failure is turned into a LinkageError by failure and kept, so later calls fail
                // the same way.
                linked = SoundHandler.Linkage.keep(1, MethodHandles.lookup().findStatic(SoundHandler.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = SoundHandler.Linkage.keep(1, (Object)null, SoundHandler.Linkage.failure(error));
            } catch (LinkageError error) {
                linked = SoundHandler.Linkage.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as linkedString, but it uses cell 2, so it has a call site of its own.
     */
    private static String linkedStringAlt(int index, long key) {
        Linkage linked;
        if ((linked = SoundHandler.Linkage.cells.get(2)) == null) {
            try {
                linked = SoundHandler.Linkage.keep(2, SoundHandler.Linkage.site(linkBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = SoundHandler.Linkage.keep(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw SoundHandler.Linkage.pass(thrown);
        }
    }

    private static MethodHandle constantBootstrapHandle() {
        Linkage linked;
        if ((linked = SoundHandler.Linkage.cells.get(3)) == null) {
            try {
                // Cell 3 caches the handle of constantBootstrapType shape that bootstrapSite
                // collects arguments into.
                linked = SoundHandler.Linkage.keep(3, MethodHandles.lookup().findStatic(SoundHandler.class, "", constantBootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = SoundHandler.Linkage.keep(3, (Object)null, SoundHandler.Linkage.failure(error));
            } catch (LinkageError error) {
                linked = SoundHandler.Linkage.keep(3, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType constantBootstrapType() {
        Class<?>[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * Four cells: 0 and 2 hold call sites, 1 holds the site bootstrap handle, and 3 holds the
         * constant bootstrap handle.
         */
        static final AtomicReferenceArray<SoundHandler.Linkage> cells;
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static SoundHandler.Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only the first result for a cell. A caller that loses a race
            // gets the stored result back, not its own.
            cells.compareAndSet(cell, null, new SoundHandler.Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link is never retried, and each call throws the same stored error.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made;
                if (!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // If the reflective failure already carries a LinkageError as its cause, that error is
            // returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }

            // Defaults to IncompatibleClassChangeError. Access, missing-method and missing-field
            // failures are mapped to their matching errors.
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

            // The cause is the original cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works the same way as the outer rethrow and lets the linked string getters pass on any
         * failure from invokeExact unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static {
            cells = new AtomicReferenceArray(4);
        }
    }
}
