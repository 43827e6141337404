/*
 * Defines an immutable option with an id, a type and a nullable default, created only through
 * option(), which claims the id in a process-wide set and throws IllegalStateException if it is
 * already taken. Error messages and toString labels come from a string table. The static
 * initializer decodes the table with DES, using keys derived from seed. Each message helper links
 * a MutableCallSite on first use: its bootstrap decrypts the entry once, then rebinds the site to
 * a constant. Linking results, including failures, are cached per slot in CallSiteLinkage.cells,
 * so every later call reuses the first result.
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The constructor sets every field once and never changes them; the Option2 accessors return them
 * directly.
 */
final class SimpleOption<V> implements Option2<V>
{
    private final String id;
    private final Class<V> type;
    @Nullable
    private final V defaultValue;

    /**
     * Package-private and unchecked; option() performs the duplicate and null checks before
     * calling it.
     */
    SimpleOption(@NotNull final String id,
                 @NotNull final Class<V> type,
                 @Nullable final V defaultValue)
    {
        this.id = id;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /**
     * Holds every id claimed through option(); nothing removes entries, so an id stays claimed
     * while this class is loaded. Because it is backed by ConcurrentHashMap, two threads racing
     * with the same id see exactly one successful add.
     */
    private static final Set<String> registry = ConcurrentHashMap.newKeySet();

    /**
     * Claims the id first, then builds the option, so a duplicate id throws before any instance is
     * created.
     */
    static <T> Option2<T> option(final String id,
                                 final Class<T> type,
                                 @Nullable final T defaultValue)
    {
        // Each message helper gets a literal XORed with this key, so the effective key depends on
        // both seed and the literal.
        long key = seed ^ 0x60e032ff4539L;
        try {
            // Set.add returns false when the id is already present, so a second option("a", ...)
            // call throws here.
            if (!registry.add(id)) {
                throw new IllegalStateException(
                        duplicateMessagePrefix(13362, 0x129ce276cc0782efL ^ key) + id
                                + duplicateMessageSuffix(22429, 0x41becdea95be144L ^ key));
            }
        } catch (IllegalStateException e) {
            // propagate returns the same exception object, so the caller sees the original
            // exception unchanged.
            throw propagate(e);
        }
        // Java evaluates both message arguments eagerly, so the message helpers run on every call,
        // even when id and type are non-null.
        return new SimpleOption<>(
                Objects.requireNonNull(id, idNullMessage(31006, 0x5c873ee06856cfc0L ^ key)),
                Objects.requireNonNull(type, typeNullMessage(26221, 0x39954e0d93fd50b1L ^ key)),
                defaultValue
        );
    }

    @Override
    @NotNull
    public String id()
    {
        return this.id;
    }

    @Override
    @NotNull
    public Class<V> type()
    {
        return this.type;
    }

    @Override
    @Nullable
    public V defaultValue()
    {
        return this.defaultValue;
    }

    @Override
    public boolean equals(@Nullable final Object obj)
    {
        // The value from Flags.state() decides which comparison path runs. A nonzero value gives
        // the usual sequence: identity, null, exact class, id, then type.
        int state = Flags.state();
        try {
            // A zero state skips the identity and class checks.
            Object other = this;
            if (state != 0) {
                if (this == obj) return true;
                other = obj;
            }
            // On the nonzero path, a null obj returns false here before any dereference.
            if (other == null) return false;
            Object candidate = this.getClass();
            if (state != 0) {
                // Compares exact classes with getClass rather than instanceof, so only another
                // SimpleOption passes and the cast below cannot fail.
                if (candidate != obj.getClass()) return false;
                candidate = obj;
            }
            final SimpleOption<?> that = (SimpleOption<?>) candidate;
            // id is compared first; type is compared only when the ids match, so a mismatch exits
            // without the second check.
            boolean equal = Objects.equals(this.id, that.id);
            if (state != 0) {
                if (!equal) return false;
                equal = Objects.equals(this.type, that.type);
            }
            return equal;
        } catch (IllegalStateException e) {
            throw propagate(e);
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares. defaultValue is left out, so options
        // that differ only in their default are equal and hash alike.
        return Objects.hash(this.id, this.type);
    }

    @Override
    public String toString()
    {
        // Derives this method's key from seed the same way option() does, but with its own
        // constant.
        long key = seed ^ 0x39964aca95a4L;
        int counter = Flags.counter();
        try {
            // Concatenates the simple class name, the labelled id, type and default, and
            // closingChar. The cast to char keeps only the low 16 bits of that long.
            String text = this.getClass().getSimpleName() +
                    idLabel(17316, 0xb65a9d2cecca5e6L ^ key) + id +
                    typeLabel(11626, 0x2e150970ac57cb2fL ^ key) + type +
                    defaultValueLabel(21076, 0x33b5fa917427b413L ^ key) + defaultValue + (char) closingChar;
            // The counter is bumped and stored only when Runner.current() is non-null; the same
            // text is returned either way.
            if (Runner.current() != null) {
                counter++;
                Flags.setCounter(counter);
            }
            return text;
        } catch (IllegalStateException e) {
            throw propagate(e);
        }
    }

    /**
     * Returns its argument unchanged, so callers can write throw propagate(e) and the compiler
     * sees a throw.
     */
    private static IllegalStateException propagate(IllegalStateException e)
    {
        return e;
    }

    /**
     * Base value for every derived key; changing it changes each DES key, and the table would no
     * longer decode.
     */
    private static final long seed = 64103732220198L;

    // Decrypts the encrypted string table and the closing character.
    static {
        try {
            long key = seed ^ 0x62c3d59f3dccL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the key into big-endian bytes: shifting left by i*8 and then right by 56
            // isolates byte i counted from the top, so byte 1 is the second-highest byte.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; CBC decryption here starts from a fresh eight-byte IV
            // filled with zeros.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Each chunk is preceded by its length; the second block of data follows the first.
            String[] strings = new String[7];
            int count = 0;
            String data = "";
            int length = "".length();
            // Used as a number: the first chunk is 16 chars long, and each later length is read
            // from the data itself.
            char chunkLength = '\u0010';
            int index = -1;
            // After each chunk is decoded, index moves past it; if data remains, the next char
            // gives the next chunk length. When the first block runs out, the second block is
            // loaded with an initial length of 96 and block becomes 0. When that block also runs
            // out, the outer loop exits.
            chunks:
            while (true) {
                index++;
                String chunk = data.substring(index, index + chunkLength);
                int block = -1;
                while (true) {
                    // ISO-8859-1 maps each char to exactly one byte, so the chars of a chunk
                    // become its cipher bytes unchanged.
                    String decoded = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    strings[count++] = decoded;
                    if ((index += chunkLength) < length) {
                        chunkLength = data.charAt(index);
                        if (block != 0) {
                            continue chunks;
                        }
                    } else if (block == 0) {
                        break chunks;
                    } else {
                        data = "";
                        length = "".length();
                        chunkLength = '`';
                        index = -1;
                    }
                    index++;
                    chunk = data.substring(index, index + chunkLength);
                    block = 0;
                }
            }

            // cs keeps this first-pass output; decryptString later runs a second DES pass over one
            // entry with a per-call key, caching the result in the seven matching slots of
            // decryptedStrings.
            cs = strings;
            decryptedStrings = new String[7];
            // A second DES cipher with no padding, keyed from the same eight key bytes as the
            // first.
            Cipher rawCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory rawKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] rawKeyBytes = new byte[8];
            rawKeyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKeyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            rawCipher.init(2, rawKeyFactory.generateSecret(new DESKeySpec(rawKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            long unusedKey = -4211358772899591881L;
            byte[] decrypted = rawCipher.doFinal(new byte[]{});
            // Assembles a long from the first eight decrypted bytes, with byte 0 as the most
            // significant.
            closingChar = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48 | (decrypted[2] & 0xffL) << 40
                    | (decrypted[3] & 0xffL) << 32 | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16
                    | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;
        } catch (Throwable t) {
            // rethrow lets checked exceptions leave the static initializer undeclared; any failure
            // here fails class initialization.
            throw rethrow(t);
        }
    }

    private static final String[] cs;
    private static final String[] decryptedStrings;
    private static final long closingChar;

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences by hand. The output is at most as long as
     * the input, so a char array of bytes.length always fits. Example: 0xC3 0xA9 gives ((0xC3 &
     * 31) << 6) | (0xA9 & 63) = 0xC0 | 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] bytes)
    {
        char[] chars;
        int length = (chars = new char[bytes.length]).length;
        int count = 0;

        for(int i = 0; i < length; ++i) {
            int value;
            // Any byte below 192 is copied straight to a char, continuation bytes included.
            if ((value = 255 & bytes[i]) < 192) {
                chars[count++] = (char)value;
            } else if (value < 224) {
                chars[count++] = (char)((char)(value & 31) << 6 | (char)(bytes[++i] & 63));
            } else if (i < length - 2) {
                chars[count++] = (char)((char)(value & 15) << 12 | ((char)(bytes[++i] & 63) << 6 | (char)(bytes[++i] & 63)));
            }
        }

        return new String(chars, 0, count);
    }

    /**
     * Maps a thread id to that thread's array of cipher, key factory and IV, so a thread reuses
     * its own objects across calls.
     */
    private static final Map threadCiphers = new HashMap(13);

    // Decrypts a table entry once, reusing one cipher set per thread.
    private static String decryptString(int id, long key)
    {
        try {
            // Recovers the table index by XORing the low 15 bits of key and 25283 into id; the
            // result must fall within 0 to 6, the size of cs.
            id ^= (int)(key & 32767L) ^ 25283;
            // Only the first request for an entry decrypts it; later requests return the cached
            // String.
            if (decryptedStrings[id] == null) {
                Object[] ciphers;
                try {
                    Long threadId;
                    if ((ciphers = (Object[])threadCiphers.get(threadId = Thread.currentThread().getId())) == null) {
                        (ciphers = new Object[3])[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, ciphers);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                byte[] keyBytes;
                (keyBytes = new byte[8])[0] = (byte)((int)(key >>> 56));

                for(int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(spec);
                ((Cipher)ciphers[0]).init(2, secretKey, (IvParameterSpec)ciphers[2]);
                byte[] bytes = cs[id].getBytes("ISO-8859-1");
                decryptedStrings[id] = decodeUtf8(((Cipher)ciphers[0]).doFinal(bytes));
            }
            return decryptedStrings[id];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads the id and key from the collected arguments, decrypts the entry, then makes the site's
     * target a constant handle that ignores its int and long arguments. Later calls through the
     * site return the string without decrypting again.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments)
    {
        int id = (Integer)arguments[0];
        long key = (Long)arguments[1];
        String value = decryptString(id, key);
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, new Class[]{Integer.TYPE, Long.TYPE}));
        return value;
    }

    /**
     * Builds a (int,long)String site whose first target binds lookup, site and name to
     * bootstrapConstant and collects the int and long into an Object[]. explicitCastArguments
     * adapts the Object result to String, so the first invocation decrypts and relinks.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type)
    {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapConstantHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            // Wraps any failure with the name and type, so the message shows which site failed.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * Sneaky throw: T is inferred as RuntimeException at the call site, so checked throwables
     * escape without being declared. The return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
            throws T
    {
        throw (T)throwable;
    }

    // Links the call site on first use and returns the decrypted string.
    private static String duplicateMessagePrefix(int id, long key)
    {
        // Slot 0 holds the linked site for duplicateMessagePrefix.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);

        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapCallSiteHandle();
                // cache keeps only the first value stored, so threads that race to link all end up
                // using the same site.
                linkage = CallSiteLinkage.cache(0, CallSiteLinkage.createCallSite(bootstrap, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError e) {
                // A linking failure is cached as well, so every later call rethrows the same
                // LinkageError from get().
                linkage = CallSiteLinkage.cache(0, null, e);
            }
        }

        try {
            // invokeExact needs exactly (int,long)String, which matches stringDecryptType; the
            // String cast is part of that signature.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    /**
     * Looks up the static call-site bootstrap of type bootstrapCallSiteType in this class and
     * caches the handle in slot 1, shared by all seven message helpers.
     */
    private static MethodHandle bootstrapCallSiteHandle()
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);

        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(SimpleOption.class, "", bootstrapCallSiteType());
                linkage = CallSiteLinkage.cache(1, handle, null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions become LinkageErrors, so each slot stores either a value
                // or a LinkageError.
                linkage = CallSiteLinkage.cache(1, null, CallSiteLinkage.toLinkageError(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.cache(1, null, e);
            }
        }

        return (MethodHandle)linkage.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite, the shape bootstrapCallSite has.
     */
    private static MethodType bootstrapCallSiteType()
    {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The (int,long)String shape of every message site; createCallSite checks each site target
     * against it.
     */
    private static MethodType stringDecryptType()
    {
        Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Caches in slot 8 the handle of the static method of type bootstrapConstantType;
     * bootstrapCallSite binds it into each new site's first target.
     */
    private static MethodHandle bootstrapConstantHandle()
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);

        if (linkage == null)
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(SimpleOption.class, "", bootstrapConstantType());
                linkage = CallSiteLinkage.cache(8, handle, null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.cache(8, null, CallSiteLinkage.toLinkageError(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.cache(8, null, e);
            }

        return (MethodHandle)linkage.get();
    }

    /**
     * (Lookup, MutableCallSite, String, Object[])Object, the shape of bootstrapConstant.
     */
    private static MethodType bootstrapConstantType()
    {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String duplicateMessageSuffix(int id, long key) {
        // Slot 2 holds the suffix site for the duplicate-id message, linked and invoked the same
        // way as slot 0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);

        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapCallSiteHandle();
                linkage = CallSiteLinkage.cache(2, CallSiteLinkage.createCallSite(bootstrap, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.cache(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String idNullMessage(int id, long key) {
        // Slot 3 holds the site for the null-id message passed to requireNonNull.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);

        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapCallSiteHandle();
                linkage = CallSiteLinkage.cache(3, CallSiteLinkage.createCallSite(bootstrap, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.cache(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String typeNullMessage(int id, long key) {
        // Slot 4 holds the site for the null-type message.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);

        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapCallSiteHandle();
                linkage = CallSiteLinkage.cache(4, CallSiteLinkage.createCallSite(bootstrap, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.cache(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String idLabel(int id, long key) {
        // Slot 5 holds the site for the label printed before the id in toString.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);

        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapCallSiteHandle();
                linkage = CallSiteLinkage.cache(5, CallSiteLinkage.createCallSite(bootstrap, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.cache(5, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String typeLabel(int id, long key) {
        // Slot 6 holds the site for the label printed before the type.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);

        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapCallSiteHandle();
                linkage = CallSiteLinkage.cache(6, CallSiteLinkage.createCallSite(bootstrap, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.cache(6, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String defaultValueLabel(int id, long key) {
        // Slot 7 holds the site for the label printed before the default value.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);

        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapCallSiteHandle();
                linkage = CallSiteLinkage.cache(7, CallSiteLinkage.createCallSite(bootstrap, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.cache(7, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    /**
     * An immutable record of one slot's linking result: either a value or the LinkageError raised
     * while producing it.
     */
    private static final class CallSiteLinkage
    {
        /**
         * Nine slots: 0 and 2 to 7 hold message sites, 1 holds the call-site bootstrap handle, and
         * 8 holds the constant bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage cache(int cell, Object value, LinkageError error) {
            // compareAndSet from null makes the first writer win; reading the slot back returns
            // that winner, even when this call lost.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every access instead of retrying the link.
            if (error != null)
                throw error;

            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type); the result must be a CallSite whose
         * target type equals arguments[2]. Errors pass through, and other throwables are wrapped
         * in BootstrapMethodError.
         */
        static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();

                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with Lookup first, matching the bootstrap
                // calling convention.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                // Passes the bootstrap result through an identity handle for the class in
                // arguments[2], which casts it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Returns a LinkageError carried as the cause if there is one. Otherwise it picks the
         * matching subclass for access, method or field lookup failures, defaulting to
         * IncompatibleClassChangeError, and attaches the original cause.
         */
        static LinkageError toLinkageError(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();

            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                error = new NoSuchFieldError(cause.getMessage());

            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same undeclared-throw trick as rethrow, used by the message helpers to pass on failures
         * from their sites.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
