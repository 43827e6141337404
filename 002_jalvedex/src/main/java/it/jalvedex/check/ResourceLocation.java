/*
 * Holds a namespaced identifier as a namespace and key pair, built directly or parsed from
 * "namespace:key" text, with value equality, a matching hash and a colon-joined string form.
 * Default namespace strings come from a DES-encrypted table: the static initializer turns it into
 * per-entry ciphertexts, and decryptString decrypts each entry on first use and caches it. Callers
 * reach decryptString through a MutableCallSite from bootstrapLink, whose bootstrapDecrypt target
 * decrypts once and then rebinds the site to a constant. LinkageCell keeps each linked handle or
 * call site, or the linkage error raised while building it, in one of four atomic slots.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ResourceLocation {
    /**
     * Neither part is checked on construction, so the two-argument constructor can store null,
     * which makes hashCode and equals throw NullPointerException.
     */
    protected final String namespace;
    protected final String key;
    /**
     * Static and shared by every instance; while it is non-null, equals stops after the type test.
     */
    private static PacketWrapper[] stringTables;

    /**
     * Mixed by XOR with per-site constants to form each decryption key.
     */
    private static final long seed;
    /**
     * Parallel to cipherTexts; a null slot means that entry has not been decrypted yet.
     */
    private static final String[] decryptedCache;
    /**
     * Each char stands for one byte, recovered through ISO-8859-1.
     */
    private static final String[] cipherTexts;
    /**
     * Maps a thread id to an Object[3] of Cipher, SecretKeyFactory and IvParameterSpec, so threads
     * do not share a Cipher whose init state changes per call.
     */
    private static final Map threadCiphers;

    // Decrypts the packed string table into cipherTexts; each entry is decrypted again on first use.
    static {
        try {
            seed = 64158370372691L;
            threadCiphers = new HashMap(13);
            long masterKey = seed ^ 0x2710e6299b25L;
            setStringTables(null);
            long desKey = masterKey;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the long into big-endian bytes, so a key of 0x0102030405060708 gives bytes 01
            // through 08.
            keyBytes[0] = (byte) (desKey >>> 56);
            int keyIndex = 1;
            while (keyIndex < 8) {
                keyBytes[keyIndex] = (byte) ((desKey << keyIndex * 8) >>> 56);
                keyIndex++;
            }
            String encrypted = "";
            int chunkEnd = "".length();
            int chunkSize = 24;
            // Uses the same eight-byte zero IV as decryptString, so both stages use the same
            // DES/CBC setup.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] names = new String[2];
            int nameIndex = 0;
            // Starts at -1 so the increment at the loop top lands on 0 first and later steps past
            // each stored length char.
            int chunkIndex = -1;
            while (true) {
                chunkIndex++;
                // ISO-8859-1 maps each char 0–255 to one byte, so the chunk's chars are exactly
                // the ciphertext bytes.
                String name = decodeUtf8(cipher.doFinal(encrypted.substring(chunkIndex, chunkIndex + chunkSize).getBytes("ISO-8859-1"))).intern();
                names[nameIndex++] = name;
                chunkIndex = chunkIndex + chunkSize;
                // Stops once the index reaches the table end. Otherwise the index now sits on the
                // next chunk's length char.
                if (chunkIndex >= chunkEnd) {
                    break;
                }
                // the next chunk length is stored as a char in front of the chunk
                chunkSize = encrypted.charAt(chunkIndex);
            }
            cipherTexts = names;
            decryptedCache = new String[2];
        } catch (Throwable th) {
            // Rethrows checked crypto and encoding exceptions unwrapped. A non-Error escaping a
            // static initializer makes class initialization fail with ExceptionInInitializerError.
            throw sneakyThrow(th);
        }
    }

    public ResourceLocation(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public ResourceLocation(String location) {
        long siteKey = seed ^ 0x000042430a52788aL;
        // Starts from a decrypted default namespace, with the whole input as the key.
        String[] array = {decryptSiteA(266, 0x60152492a10d8387L ^ siteKey), location};
        // Splits only at the first colon, so "a:b:c" yields namespace "a" and key "b:c".
        int i = location.indexOf(":");
        try {
            if (i != -1) {
                try {
                    array[1] = location.substring(i + 1);
                    // A leading colon keeps the default namespace, so ":stone" yields key "stone".
                    // With no colon, "stone" also yields the default namespace.
                    if (i >= 1) {
                        array[0] = location.substring(0, i);
                    }
                } catch (CheckException2 e) {
                    // passThrough returns its argument, so the same exception object is rethrown.
                    throw passThrough(e);
                }
            }
            this.namespace = array[0];
            this.key = array[1];
        } catch (CheckException2 e) {
            throw passThrough(e);
        }
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getKey() {
        return this.key;
    }

    @Override
    public boolean equals(Object object) {
        long siteKey = seed ^ 0x00003a4a01badab6L;
        // Read once, so every check in this call sees the same value.
        PacketWrapper[] oldTables = getStringTables();
        try {
            boolean result = object instanceof ResourceLocation;
            // With stringTables set, any two ResourceLocation objects compare equal and other
            // types compare unequal.
            if (oldTables != null) {
                return result;
            }
            if (!result) {
                return false;
            }
            ResourceLocation location = (ResourceLocation) object;
            try {
                // A null namespace on the argument throws NullPointerException here.
                result = location.namespace.equals(this.namespace);
                if (oldTables != null) {
                    return result;
                }
                if (!result) {
                    return false;
                }
                result = location.key.equals(this.key);
                if (oldTables != null) {
                    return result;
                }
                if (result) {
                    return true;
                }
                return false;
            } catch (CheckException2 e) {
                throw passThrough(e);
            }
        } catch (CheckException2 e) {
            throw passThrough(e);
        }
    }

    @Override
    public int hashCode() {
        // If the namespace hashes to 1 and the key to 2, the result is 31 * 1 + 2 = 33. Equal
        // parts give equal hashes.
        return 31 * this.namespace.hashCode() + this.key.hashCode();
    }

    @Override
    public String toString() {
        // Matches the parsing form, so "a:b" parses back to namespace "a" and key "b".
        return this.namespace + ":" + this.key;
    }

    public static ResourceLocation minecraft(String key) {
        long siteKey = seed ^ 0x00001e5a92f1f839L;
        // Uses call-site slot 2, separate from the constructor's slot 0, so each site caches its
        // own string.
        return new ResourceLocation(decryptSiteB(31936, 0x191e651e5cdc7effL ^ siteKey), key);
    }

    public static void setStringTables(PacketWrapper[] tables) {
        // Static, so this changes equals for every instance at once.
        stringTables = tables;
    }

    public static PacketWrapper[] getStringTables() {
        return stringTables;
    }

    private static CheckException2 passThrough(CheckException2 e) {
        return e;
    }

    /**
     * Accepts one-, two- and three-byte forms. For example, 0xC3 0xA9 gives (3 << 6) | 0x29 =
     * 0xE9. The char array has one slot per byte, which is always enough, and pos trims it.
     */
    private static String decodeUtf8(byte[] bytes) {
        int i;
        char[] chars = new char[bytes.length];
        int pos = 0;
        for (int index = 0; index < bytes.length; index++) {
            i = bytes[index] & 255;
            // Values below 192 become chars directly, including stray continuation bytes.
            if (i < 192) {
                chars[pos++] = (char) i;
            } else if (i < 224) {
                chars[pos++] = (char) (((char) (i & 31) << 6) | ((char) (bytes[++index] & 63)));
            } else if (index < bytes.length - 2) {
                chars[pos++] = (char) (((char) (i & 15) << 12) | ((char) ((bytes[++index] & 63) << 6)) | ((char) (bytes[++index] & 63)));
            }
        }
        return new String(chars, 0, pos);
    }

    // Decrypts and caches a table entry, using one cipher set per thread.
    private static String decryptString(int encryptedIndex, long keyBits) {
        try {
            // XORs the index with the low 15 bits of the key and a fixed constant. The result must
            // fall within cipherTexts, or the array access throws.
            int shuffledIndex = encryptedIndex ^ (int) (keyBits & 32767) ^ 26197;
            if (decryptedCache[shuffledIndex] == null) {
                Cipher cipher;
                SecretKeyFactory factory;
                IvParameterSpec ivSpec;
                try {
                    Long threadId;
                    // The thread id is boxed to a Long to serve as the map key.
                    Object[] threadCipherSet = (Object[]) threadCiphers.get(threadId = Thread.currentThread().getId());
                    if (threadCipherSet == null) {
                        threadCipherSet = new Object[3];
                        threadCipherSet[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        threadCipherSet[1] = SecretKeyFactory.getInstance("DES");
                        threadCipherSet[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, threadCipherSet);
                    }
                    cipher = (Cipher) threadCipherSet[0];
                    factory = (SecretKeyFactory) threadCipherSet[1];
                    ivSpec = (IvParameterSpec) threadCipherSet[2];
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                // Builds the key bytes big-endian, the same way the static initializer does.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (keyBits >>> 56);
                int j = 1;
                while (j < 8) {
                    keyBytes[j] = (byte) ((keyBits << j * 8) >>> 56);
                    j++;
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = factory.generateSecret(keySpec);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
                // The cache write means later calls for this entry skip all cipher work.
                decryptedCache[shuffledIndex] = decodeUtf8(cipher.doFinal(cipherTexts[shuffledIndex].getBytes("ISO-8859-1")));
            }
            return decryptedCache[shuffledIndex];
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, Object[] args) {
        // The collector from bootstrapLink packs the call's int and long into args as Integer and
        // Long.
        String decrypted = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // Rebinds the site to a constant that ignores its (int, long) arguments, so later calls
        // return this string without calling decryptString.
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decrypted), 0, int.class, long.class));
        return decrypted;
    }

    private static CallSite bootstrapLink(MethodHandles.Lookup callerLookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // Pre-binds the lookup, call site and name, collects the remaining arguments into
            // Object[], and uses explicitCastArguments to adapt boxing and the Object return to
            // the site's type.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapDecryptHandle().asCollector(Object[].class, type.parameterCount()), 0, callerLookup, callSite, name), type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so checked throwables escape undeclared. The return type lets
     * callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

    private static String decryptSiteA(int encryptedIndex, long seed) {
        // Slot 0 holds this site's CallSite, linked on first use. A LinkageError is stored so
        // every later call rethrows it.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapLinkHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which the String cast and
            // primitive arguments supply.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapLinkHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                // Slot 1 caches the handle for bootstrapLink. Reflective failures are converted to
                // LinkageError before being stored.
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ResourceLocation.class, "", bootstrapLinkType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapLinkType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decryptStringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSiteB(int encryptedIndex, long seed) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapLinkHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Slot 3 caches the handle for bootstrapDecrypt, which bootstrapLink binds into every call
     * site it builds.
     */
    private static MethodHandle bootstrapDecryptHandle() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(ResourceLocation.class, "", bootstrapDecryptType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapDecryptType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slots: 0 for the constructor's site, 1 for the bootstrapLink handle, 2 for minecraft's site,
     * 3 for the bootstrapDecrypt handle.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError failure) {
            this.value = value;
            this.error = failure;
        }

        static LinkageCell keep(int slot, Object value, LinkageError failure) {
            // Only the first cell stored wins. Threads that lose the race read the winner back, so
            // each slot keeps one value.
            cells.compareAndSet(slot, null, new LinkageCell(value, failure));
            return cells.get(slot);
        }

        /**
         * Rethrows the stored error on every access instead of retrying the linkage.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
         * target type equals the requested type in values[2]. Errors pass through; other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... values) {
            try {
                Object result = handle.invokeWithArguments(values);
                if (result instanceof CallSite) {
                    if (((CallSite) result).getTarget().type().equals(values[2])) {
                        return result;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        static Object constant(MethodHandle handle, Object... values) {
            try {
                // Requires at least two parameters with a Lookup first, as bootstrap handles take.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity on the class in values[2] casts it to that
                // type.
                return MethodHandles.identity((Class) values[2]).invoke(handle.invokeWithArguments(values));
            } catch (Error e) {
                throw e;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the error type follows the
            // exception kind, defaulting to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // Chains the original cause, or the exception itself when it has none.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
