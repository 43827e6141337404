package it.jalvedex.check;

import it.jalvedex.anticheat.EncryptedStringHolder;
import it.jalvedex.lpx.api.LPXPlugin;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Extends ConfigSection with a section whose five settings are read once in the constructor and
 * then handed back unchanged by the getters. The section name and every configuration key come
 * from stored DES-encrypted entries. Each key method links a mutable call site once through
 * bootstrap. The site's first call runs resolve, which decrypts one entry with decrypt and pins
 * the site to that constant. The static initializer must finish first, since it fills the
 * encrypted table and sizes the plaintext cache that decrypt reads. Linkage keeps each linked site
 * or handle, or its linking error, so later calls reuse it.
 */
public class PluginChannel extends ConfigSection {

    /**
     * Set once, at the end of the static initializer, by tagString.
     */
    private static final String tag;

    /**
     * These five are filled in the constructor from keys given by titleKey, descriptionKey,
     * optionsKey, prefixKey and suffixKey, in that order.
     */
    private final String title;
    private final String description;
    private final List<String> options;
    private final String prefix;
    private final String suffix;

    /**
     * Fixed in the static initializer. XORed with constants, and with the constructor's key
     * argument, to derive each DES key and slot used here.
     */
    private static final long seed;
    /**
     * Encrypted entries held as ISO-8859-1 strings, indexed by slot (7 of them).
     */
    private static final String[] encryptedStrings;
    /**
     * Plaintext per slot, the same length as encryptedStrings. Null means the slot has not been
     * decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps each thread id to a Cipher, a SecretKeyFactory and an IvParameterSpec, so decrypt
     * reuses them instead of calling getInstance on every miss.
     */
    private static final Map cipherCache;

    static {
        try {
            seed = 96531307271017L;
            cipherCache = new HashMap<>(13);
            // DES key for the packed table, derived from seed.
            long key = seed ^ 0x1c3bd598f4d1L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Spreads the 64-bit key into eight bytes, most significant first: 0x0102030405060708
            // gives 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with DES in CBC mode.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Splits the packed data into length-prefixed chunks and decrypts each one
            String[] strings = new String[7];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            // The first chunk's length is fixed at 16. Each later chunk is preceded by one char
            // holding its length, which index then steps over.
            char chunkLength = '\u0010';
            int index = -1;
            outer:
            while (true) {
                index++;
                String chunk = data.substring(index, index + chunkLength);
                // Stage -1 walks the first packed string. When it runs out, the second one is
                // loaded and stage becomes 0, so its chunks land in the same array. Reaching the
                // second string's end publishes the tables.
                int stage = -1;
                while (true) {
                    // The chunk's chars become raw bytes through ISO-8859-1, then are decrypted,
                    // decoded and interned.
                    String decoded = decode(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        case 0:
                            strings[count++] = decoded;
                            // Step past the chunk. If data remains, the char there is the next
                            // length, and control falls to the index++ below, which skips it.
                            if ((index += chunkLength) < length) {
                                chunkLength = data.charAt(index);
                                break;
                            }
                            encryptedStrings = strings;
                            decryptedStrings = new String[7];
                            // Computed only after both arrays are assigned, because tagString ends
                            // up in decrypt, which reads them.
                            tag = tagString(26023, 0x6380558227dff9f0L ^ key);
                            break outer;
                        default:
                            strings[count++] = decoded;
                            if ((index += chunkLength) < length) {
                                chunkLength = data.charAt(index);
                                // continue outer runs index++ at the loop top, skipping the length
                                // char just read.
                                continue outer;
                            }
                            data = "";
                            length = ""
                                    .length();
                            chunkLength = ' ';
                            index = -1;
                            break;
                    }
                    index++;
                    chunk = data.substring(index, index + chunkLength);
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable, checked or not, unchanged out of the initializer.
            throw rethrow(thrown);
        }
    }

    /**
     * The section path is plugin_id followed by a decrypted suffix. Each setting is then read with
     * its own decrypted key.
     */
    public PluginChannel(LPXPlugin plugin, long key, EncryptedStringHolder parent, String plugin_id) {
        super(plugin, plugin_id + "" + nameSuffixString(3473, 0x42b40382932516dbL ^ (PluginChannel.seed ^ key)), parent);
        // Each per-entry key below is a constant XORed with mixedKey, so a different key argument
        // yields different slots and DES keys.
        long mixedKey = PluginChannel.seed ^ key;
        long messageKey = mixedKey ^ 0x23fc51ef9cf1L;
        long listKey = mixedKey ^ 0x1fe818c9b417L;
        String sharedStrings = EncryptedStringHolder.getPrefix();
        // messageKey goes first in the argument array of every readString call, and listKey in the
        // one getStringList call.
        this.title = this.readString(new Object[]{messageKey, titleKey(3956, 0x153eee97a9569438L ^ mixedKey)});
        String strings = sharedStrings;
        try {
            this.description = this.readString(new Object[]{messageKey, descriptionKey(20410, 0x852eef6a17d54f5L ^ mixedKey)});
            this.options = this.getStringList(new Object[]{listKey, optionsKey(12298, 0x449fea135198ab43L ^ mixedKey)});
            this.prefix = this.readString(new Object[]{messageKey, prefixKey(3495, 0x2714e2cb12d616efL ^ mixedKey)});
            this.suffix = this.readString(new Object[]{messageKey, suffixKey(23812, 0x4eefd2bb87094649L ^ mixedKey)});
            // When FlowGuard reports a non-null state, the shared prefix in EncryptedStringHolder
            // is reset after all reads.
            if (FlowGuard.getState() != null) {
                EncryptedStringHolder.setPrefix("");
            }
        } catch (CheckException2 e) {
            // passThrough returns its argument, so the CheckException2 propagates as is.
            throw passThrough(e);
        }
    }

    /**
     * Returns the value read with titleKey at construction. args is not read.
     */
    public String getMessage(Object[] args) {
        return this.title;
    }

    /**
     * Returns the value read with descriptionKey at construction. args is not read.
     */
    public String getPermission(Object[] args) {
        return this.description;
    }

    /**
     * Returns the list read with optionsKey, the same reference on every call. args is not read.
     */
    public List getHoverLines(Object[] args) {
        return this.options;
    }

    /**
     * Returns the value read with prefixKey. args is not read.
     */
    public String getPrefix(Object[] args) {
        return this.prefix;
    }

    /**
     * Returns the value read with suffixKey. args is not read.
     */
    public String getSuffix(Object[] args) {
        return this.suffix;
    }

    private static CheckException2 passThrough(CheckException2 exception) {
        return exception;
    }

    // Turns modified UTF-8 style bytes back into characters
    private static String decode(byte[] data) {
        int count = 0;
        int length;
        char[] destination = new char[length = data.length];
        for (int i = 0; i < length; i++) {
            int value;
            // Values below 192, including 0x80 to 0xBF, map straight to one char.
            if ((value = 0xff & data[i]) < 192) {
                destination[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                char combined = (char) (high | (char) (data[i] & 0x3f));
                destination[count++] = combined;
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (data[i] & 0x3f) << 6);
                i++;
                char combined = (char) (middle | (char) (data[i] & 0x3f));
                destination[count++] = combined;
            }
        }
        // count can end below data.length, because each multi-byte group yields one char.
        return new String(destination, 0, count);
    }

    // Decrypts one stored string on first use and caches the result
    private static String decrypt(int index, long key) {
        try {
            // The slot is index XOR the low 15 bits of key XOR a constant. It must land in 0 to 6,
            // or the array access throws.
            int slot = index ^ (int) (key & 0x7fffL) ^ 0x7bed;
            // Only the first call for a slot decrypts; later calls return the stored string.
            if (decryptedStrings[slot] == null) {
                Object[] cached;
                try {
                    // Each thread id gets its own Cipher set on first use, since a Cipher holds
                    // state between init and doFinal.
                    Long threadId = Thread.currentThread().getId();
                    cached = (Object[]) cipherCache.get(threadId);
                    if (cached == null) {
                        cached = new Object[3];
                        cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cached[1] = SecretKeyFactory.getInstance("DES");
                        cached[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cached);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }
                // Same most-significant-first byte spread as the static initializer, here taken
                // from the key argument.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (int) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
                }
                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(desKeySpec);
                ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
                byte[] bytes = encryptedStrings[slot].getBytes("ISO-8859-1");
                decryptedStrings[slot] = decode(((Cipher) cached[0]).doFinal(bytes));
            }
            return decryptedStrings[slot];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Replaces the call site target with the decrypted constant
    private static Object resolve(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        // args holds the int index and long key that the call site was invoked with, boxed by
        // asCollector in bootstrap.
        String value = decrypt(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // dropArguments makes the constant accept and ignore (int, long), keeping the site's type,
        // so later calls skip decrypt entirely.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * The site's first target collects the (int, long) arguments into an Object[] and calls
     * resolve with lookup, the site and name bound in front. explicitCastArguments adapts
     * resolve's Object result to the site's String return.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolveHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception cause) {
            throw new RuntimeException("" + "" + name + "" + type.toString(), cause);
        }
    }

    /**
     * Throws thrown as an unchecked T, so checked exceptions pass without a throws clause. The
     * RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each of the seven string methods follows this pattern with its own cell. It links once
     * through bootstrapHandle and Linkage.site, caches the site or the LinkageError, then invokes
     * the site's current target with index and key.
     */
    private static String tagString(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // The error is cached, so every later call rethrows it from get() without trying
                // to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String type that siteType gives.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Throwables from the target, checked ones included, escape unchanged through pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up once, and caches in cell 1, the static method of this class with bootstrapType's
     * signature. A lookup failure is turned into a LinkageError by failure and cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PluginChannel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) to CallSite, matching bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * (int, long) to String, the type each string method invokes.
     */
    private static MethodType siteType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same linking pattern as tagString, using cell 2.
     */
    private static String nameSuffixString(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 3.
     */
    private static String titleKey(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 4.
     */
    private static String descriptionKey(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 5.
     */
    private static String optionsKey(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 6.
     */
    private static String prefixKey(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 7.
     */
    private static String suffixKey(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 holds the handle for the static method with resolveType's signature, which bootstrap
     * wraps with asCollector.
     */
    private static MethodHandle resolveHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(PluginChannel.class, "", resolveType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, MutableCallSite, String, Object[]) to Object, matching resolve.
     */
    private static MethodType resolveType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    // Holds each lazily linked call site or handle, or the error raised while linking it
    private static final class Linkage {
        /**
         * Nine cells: 0 and 2 to 7 hold the string methods' call sites, and 1 and 8 hold the two
         * looked-up handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first Linkage stored per cell. A thread that loses the race
         * returns the winner's, so all threads share one result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached linking error on every call; otherwise returns the value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals arguments[2], the requested type. Errors pass through; any
         * other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned as is. Otherwise the exception is
         * mapped to IllegalAccessError, NoSuchMethodError or NoSuchFieldError by its type,
         * defaulting to IncompatibleClassChangeError. The new error's cause is the exception's
         * cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the string methods' catch blocks.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
