/*
 * Provides public-key encryption and decryption helpers and X.509 public key parsing, where the
 * cipher transformation and key algorithm names are resolved at run time instead of written
 * inline. The static initializer DES-decrypts a packed constant into encryptedStrings.
 * decryptCachedString decrypts one of those entries again with a key derived from a long and
 * caches the result, and bootstrapConstant rebinds a MutableCallSite so it returns that string as
 * a constant. Name lookups go through method-handle call sites cached in LinkageCell slots.
 * Failures in the byte-array helpers print a stack trace and yield null rather than throwing.
 */
package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class KeyUtil {

    /**
     * Base value XORed with a fixed constant in each public method and in the static initializer
     * to form the long keys passed to the name lookups and to the DES key.
     */
    private static final long seed;
    private static final Map threadCiphers;   // key = Long(Thread id), value = Object[] of {Cipher, SecretKeyFactory, IvParameterSpec}

    /**
     * Filled by the static initializer with the chunks it decrypts, and each entry is itself DES
     * ciphertext. It is read back with getBytes(ISO-8859-1), which turns each char 0–255 into the
     * byte of the same value.
     */
    private static final String[] encryptedStrings;
    /**
     * Per-slot cache of plaintexts for encryptedStrings, with the same length. A slot stays null
     * until decryptCachedString first fills it, and after that it is returned without touching a
     * cipher.
     */
    private static final String[] decryptedStrings;

    private static String seedOverride;

    /**
     * The transformation name comes from privateCipherName, and the long it receives is seed XORed
     * with two constants, so the lookup key depends on seed.
     */
    public static byte[] decryptRSA(PrivateKey privateKey, byte[] cipherText) {
        long k = seed ^ 0x4a6faa0df398L;
        return decrypt(privateCipherName(23492, 0x1f235220d33d7e09L ^ k), privateKey, cipherText);
    }

    public static byte[] encryptRSA(PublicKey publicKey, byte[] message) {
        long k = seed ^ 0x7b72df17be79L;
        return encrypt(publicCipherName(5216, 0x710365647215fc4eL ^ k), publicKey, message);
    }

    /**
     * Runs doFinal on a cipher the caller has already initialized, so the mode, key and padding
     * are whatever init set. Block-size or padding errors print a stack trace and return null, so
     * callers must check for null.
     */
    public static byte[] decrypt(Cipher cipher, byte[] cipherText) {
        try {
            return cipher.doFinal(cipherText);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a fresh Cipher for every call, so no cipher state carries over between calls. Any
     * lookup, key or padding failure prints a stack trace and returns null.
     */
    public static byte[] decrypt(String cipherStr, PrivateKey privateKey, byte[] cipherText) {
        try {
            Cipher cipher = Cipher.getInstance(cipherStr);

            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(cipherText);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same shape as decrypt(String, ...), but in ENCRYPT_MODE with a public key: a fresh Cipher on
     * each call and null on any listed failure.
     */
    public static byte[] encrypt(String cipherStr, PublicKey publicKey, byte[] message) {
        try {
            Cipher cipher = Cipher.getInstance(cipherStr);

            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(message);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * doFinal follows the mode set on the cipher at init, so delegating produces ciphertext only
     * when the cipher was initialized in ENCRYPT_MODE.
     */
    public static byte[] encrypt(Cipher cipher, byte[] message) {
        return decrypt(cipher, message); // yes the two functions are identical
    }

    /**
     * Parses X.509 SubjectPublicKeyInfo bytes with a KeyFactory whose algorithm name comes from
     * keyAlgorithm. Because Exception is caught, a malformed encoding or an unsupported algorithm
     * yields null.
     */
    public static PublicKey publicKey(byte[] encodedPublicKey) {
        long l = seed ^ 0x7ee323bee64bL;
        try {

            EncodedKeySpec spec = new X509EncodedKeySpec(encodedPublicKey);
            KeyFactory factory = KeyFactory.getInstance(keyAlgorithm(6211, 0x32a8a3a49fb4285cL ^ l));
            PublicKey publicKey = factory.generatePublic(spec);

            return publicKey;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setSeedOverride(String seedOverride) {
        KeyUtil.seedOverride = seedOverride;
    }

    public static String getSeedOverride() {
        return seedOverride;
    }

    /**
     * Decodes UTF-8-style sequences of one to three bytes into chars. Leads below 192 are copied
     * as they are, 192–223 start a two-byte sequence, and 224 and up start a three-byte one. For
     * example, C3 A9 gives (3 << 6) | 0x29 = 233, and E2 82 AC gives (2 << 12) | (2 << 6) | 0x2C =
     * 8364. The char array is sized to the byte count, which is an upper bound because each char
     * consumes at least one byte.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int v = 0;
        int length = bytes.length;
        char[] s = new char[length];
        int lead;
        int p = 0;
        while (p < length) {
            if ((lead = 255 & bytes[p]) < 192)
                s[v++] = (char) lead;
            else if (lead < 224) {
                p++;
                s[v++] = (char) ((lead & 31) << 6 | bytes[p] & 63);
            } else if (p < length - 2) {
                p++;
                int high = (lead & 15) << 12 | (bytes[p] & 63) << 6;
                p++;
                s[v++] = (char) (high | bytes[p] & 63);
            }
            p++;
        }
        return new String(s, 0, v);
    }

    /**
     * Maps (index, k) to a slot and returns the cached plaintext if one is present. Otherwise it
     * decrypts that slot's ciphertext with a DES key built from k and caches the result.
     */
    private static String decryptCachedString(int index, long k) {
        try {
            // index and k must combine to a value in 0..2, the length of both arrays; any other
            // value throws through the outer catch.
            int decryptedIndex = index ^ (int) (k & 32767L) ^ 13562;
            if (decryptedStrings[decryptedIndex] != null)
                return decryptedStrings[decryptedIndex];
            Object[] cacheEntry;
            try {
                // Each thread id gets its own Cipher, SecretKeyFactory and eight-byte IV, created
                // on first use and reused on later calls from that thread.
                Long l = Thread.currentThread().getId();
                cacheEntry = (Object[]) threadCiphers.get(l);
                if (cacheEntry == null) {
                    cacheEntry = new Object[3];
                    cacheEntry[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    cacheEntry[1] = SecretKeyFactory.getInstance("DES");
                    cacheEntry[2] = new IvParameterSpec(new byte[8]);
                    threadCiphers.put(l, cacheEntry);
                }
            } catch (Exception e) {
                // Provider lookup failures become an unchecked RuntimeException that wraps the
                // cause.
                throw new RuntimeException("", e);
            }

            // Unpacks k big-endian into the eight DES key bytes: byte i holds bits 63-8i down to
            // 56-8i, so k = 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((k << i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = ((SecretKeyFactory) cacheEntry[1]).generateSecret(keySpec);

            ((Cipher) cacheEntry[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) cacheEntry[2]);
            // getBytes(ISO-8859-1) maps each char 0–255 to one byte, recovering the ciphertext
            // bytes the string holds.
            byte[] encBytes = encryptedStrings[decryptedIndex].getBytes("ISO-8859-1");
            // The plaintext is cached before returning, so later calls for this slot skip key
            // setup and decryption.
            decryptedStrings[decryptedIndex] = decodeModifiedUtf8(((Cipher) cacheEntry[0]).doFinal(encBytes));
            return decryptedStrings[decryptedIndex];
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Receives the caller's (int, long) arguments collected in param. After decrypting, it
     * replaces the site's target with a constant handle that ignores an int and a long, so each
     * later invocation returns value at once without decrypting.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup caller, MutableCallSite callSite, String name, Object[] param) {
        String value = decryptCachedString((Integer) param[0], (Long) param[1]);
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, Integer.TYPE, Long.TYPE));
        return value;
    }

    /**
     * Creates a MutableCallSite of the requested type. Its first target is the bootstrapHandle2
     * handle with caller, the site and name bound in front and the remaining arguments gathered
     * into an Object[]. explicitCastArguments adapts that Object-returning handle to the site's
     * exact type so invokeExact matches.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle fallback = MethodHandles.insertArguments(bootstrapHandle2().asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, name);
            callSite.setTarget(MethodHandles.explicitCastArguments(fallback, type));
        } catch (Exception e) {
            // Any failure while building the fallback is rethrown with the site name and type
            // appended to the message.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return callSite;
    }

    static {
        // Runs once at class load: it fixes seed, creates the per-thread cipher map, then
        // DES-decrypts the packed constant chunk by chunk into encryptedStrings. A failure here is
        // rethrown unchanged, so the class fails to initialize.
        seed = 46446655562415L;
        threadCiphers = new HashMap(13);
        // DES key for the packed data, unpacked from this long the same big-endian way
        // decryptCachedString does it.
        long key = seed ^ 0x17fde6dc7d53L;
        setSeedOverride("");
        Cipher cipher;
        try {
            Cipher cipher_;
            cipher = cipher_ = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) ((key << j * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            cipher_.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // Sized three, the same as decryptedStrings, so slots line up one to one.
            String strings[] = new String[3];
            int count = 0, length = "".length(), chunkLength = 40, i = -1;
            String packed = "";
            // each chunk is followed by the length of the next one
            while (true) {
                // i starts at -1, so the first ++i lands on 0. After each chunk, i sits on the
                // length char and the next ++i skips it. With a first chunk of 40, the loop reads
                // [0, 40) and stops if 40 reaches length; otherwise it reads charAt(40) as the
                // next length and continues at 41.
                ++i;
                String index = packed.substring(i, i + chunkLength);
                i += chunkLength;
                // Each chunk is decrypted, decoded and interned. The result is still ciphertext
                // for decryptCachedString, not final text.
                strings[count++] = decodeModifiedUtf8(cipher.doFinal(index.getBytes("ISO-8859-1"))).intern();
                if (i >= length)
                    break;
                chunkLength = packed.charAt(i);
            }

            encryptedStrings = strings;
            decryptedStrings = new String[3];
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Throws e as it is; the unchecked cast to T lets a checked exception escape without a throws
     * clause. The RuntimeException return type only lets callers write throw rethrowUnchecked(e).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Resolves one name through the call site held in slot 0. The first call builds the site with
     * bootstrapHandle and stores it, and later calls reuse it. invokeExact needs the exact (int,
     * long)String type, which stringIntLongType supplies to the site.
     */
    private static String privateCipherName(int index, long k) {
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null)
            try {
                linkageCell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                // A LinkageError while building the site is stored in the slot, so this call and
                // each later one rethrow the same error instead of retrying.
                linkageCell = LinkageCell.keep(0, null, e);
            }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(index, k);
        } catch (Throwable e) {
            // Throwables from the target, including a stored LinkageError thrown by get(),
            // propagate unchanged through pass.
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 1 caches a handle to a static method of this class with type callSiteType(). A lookup
     * failure is converted by failure() and cached the same way as in privateCipherName.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null)
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(KeyUtil.class, "", callSiteType()), null);
            } catch (ReflectiveOperationException e) {
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                linkageCell = LinkageCell.keep(1, null, e);
            }
        return (MethodHandle) linkageCell.get();
    }

    private static MethodType callSiteType() {
        Class<?> classArray[] = {MethodHandles.Lookup.class,
                String.class,
                MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType stringIntLongType() {
        Class<?> classArray[] = {Integer.TYPE,
                Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same scheme as privateCipherName, but with its own call site in slot 2.
     */
    private static String publicCipherName(int index, long k) {
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null)
            try {
                linkageCell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageCell = LinkageCell.keep(2, null, e);
            }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(index, k);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 3, same scheme; it supplies the algorithm name that publicKey passes to KeyFactory.
     */
    private static String keyAlgorithm(int index, long k) {
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        if (linkageCell == null)
            try {
                linkageCell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkageCell = LinkageCell.keep(3, null, e);
            }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(index, k);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 4 caches a handle of type constantBootstrapType, the (Lookup, MutableCallSite, String,
     * Object[])Object shape into which bootstrapCallSite binds its first three arguments.
     */
    private static MethodHandle bootstrapHandle2() {
        LinkageCell linkageCell = LinkageCell.cells.get(4);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(4, MethodHandles.lookup().findStatic(KeyUtil.class, "", constantBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkageCell = LinkageCell.keep(4, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                linkageCell = LinkageCell.keep(4, null, e);
            }
        }
        return (MethodHandle) linkageCell.get();
    }

    private static MethodType constantBootstrapType() {
        Class<?> localClass[] = {MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                Object[].class};
        return MethodType.methodType(Object.class, localClass);
    }

    /**
     * Write-once holder for a lazily built link result, or for the LinkageError that stopped it.
     * cells has five slots: 0, 2 and 3 for the name call sites, and 1 and 4 for the bootstrap
     * handles.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells;

        static {
            cells = new AtomicReferenceArray<LinkageCell>(5);
        }

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only while the slot is still empty. Threads racing on
         * first use all get back the one cell that won, and a stored error is never replaced by a
         * later success.
         */
        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the factory with args and checks that it returned a CallSite whose target type
         * equals args[2], the expected MethodType. Other Throwables become BootstrapMethodError,
         * while Errors pass through unchanged.
         */
        static Object site(MethodHandle factory, Object... args) {
            try {
                Object site = factory.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a factory that takes at least two parameters with a Lookup first. It calls the
         * factory with args and passes the result through identity on the class in args[2], which
         * casts it to that type.
         */
        static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 ||
                        factory.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError: NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError,
         * IllegalAccessException becomes IllegalAccessError, and anything else becomes
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned
         * directly; otherwise the new error's cause is the original cause, or e when there is
         * none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if ((e.getCause() instanceof LinkageError)) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
            if ((e instanceof IllegalAccessException)) {
                linkage = new IllegalAccessError(e.getMessage());
            }
            if ((e instanceof NoSuchMethodException)) {
                linkage = new NoSuchMethodError(e.getMessage());
            }
            if ((e instanceof NoSuchFieldException)) {
                linkage = new NoSuchFieldError(e.getMessage());
            }
            linkage.initCause(e.getCause() == null ? e : e.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
