/*
 * Wraps one symmetric Cipher and a SecretKeySpec built from a digest of a byte array and a derived
 * long, so callers can encrypt strings or bytes and decrypt bytes under the same key. The key
 * algorithm name and the Cipher transformation are not literals. They come from lookupViaSite and
 * lookupViaSiteSecond, which link a MutableCallSite once and read entries of the static strings
 * table. bootstrapCallSite gives each site a first target that gathers its (int, long) arguments
 * into bootstrapString. bootstrapString decrypts the entry through lookupString and rebinds the
 * site to a constant. CallSiteLinkage's four cells keep each linked site, handle or linkage error
 * so later calls reuse it.
 */
package it.jalvedex.anticheat;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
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
import javax.crypto.spec.SecretKeySpec;

public class PayloadCipher {
    /**
     * A digest of the derived long and the caller's bytes, used directly as raw key material for
     * keySpec.
     */
    private final byte[] keyBytes;
    private final SecretKeySpec keySpec;
    /**
     * encrypt and decrypt share this one Cipher and re-initialise its mode on each call, so calls
     * on one instance must not overlap across threads.
     */
    private final Cipher cipher;
    /**
     * An XOR mask mixed into the static string key and into the long each constructor receives.
     */
    private static final long seed;
    private static final String[] strings;
    /**
     * Lazily filled plaintext for each slot of strings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static final String[] cache;
    /**
     * Maps a thread id to that thread's DES Cipher, key factory and IV, so lookupString does not
     * create them on every cache miss.
     */
    private static final Map threadCipherState;

    static {
        try {
            seed = 109079829778947L;
            threadCipherState = new HashMap<Long, Object[]>(13);
            final long key = seed ^ 0xD959F7AFBB6L;
            // decrypts the embedded strings, each prefixed by its length
            final Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] desKey = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first: byte i keeps bits 63-8i
            // down to 56-8i, so 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
            desKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with a fixed eight-byte IV.
            stringCipher.init(2, keyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            final String[] decoded = new String[2];
            int count = 0;
            final String packed = "";
            final int length = "".length();
            // In packed, each chunk after the first is preceded by one char holding its length.
            // The loop decrypts a chunk, reads the next length char at offset, and stops once
            // offset reaches the packed length.
            char chunkLength = '\u0010';
            int offset = -1;
            while (true) {
                // Steps past the length char read at the end of the previous pass; on the first
                // pass it moves offset from -1 to 0.
                offset++;
                // ISO-8859-1 maps each char back to one raw byte before decryption; intern makes
                // equal decoded strings share one instance.
                final String value = decodeModifiedUtf8(stringCipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                decoded[count++] = value;
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(offset);
            }
            strings = decoded;
            // cache has one slot per entry of strings, and both are indexed by lookupString's n2.
            cache = new String[2];
        } catch (Throwable thrown) {
            // Rethrows the original failure, checked or not, so class initialisation fails with
            // it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Packs key0 into bits 63-48, all 32 bits of keyLo into bits 47-16, and the low 16 bits of
     * keyHi into bits 15-0. For example, 0x0001, 0x00020003 and 0x0004 give 0x0001000200030004.
     * The seed XOR here cancels the one in the other constructor. The String's default-charset
     * bytes become the digest's byte input.
     */
    public PayloadCipher(final short key0, final String iv, final int keyLo, final int keyHi) throws NoSuchPaddingException, NoSuchAlgorithmException {
        this(iv.getBytes(), ((long) key0 << 48 | (long) keyLo << 32 >>> 16 | (long) keyHi << 48 >>> 48) ^ PayloadCipher.seed ^ 0x583506305DA8L);
    }

    /**
     * key2 arrives masked with seed; anInt is the unmasked value, which feeds both the digest key
     * and the two lookup keys.
     */
    public PayloadCipher(final byte[] key, final long key2) throws NoSuchPaddingException, NoSuchAlgorithmException {
        final long anInt = key2 ^ PayloadCipher.seed;
        final long l = anInt ^ 0x5DEE65A5D6B4L;
        this.keyBytes = CryptoUtils.digestOf(new Object[]{l, key});
        // The index and key passed to each lookup are derived from anInt, so key2 decides which
        // table slot is read and the DES key it is decrypted with.
        this.keySpec = new SecretKeySpec(this.keyBytes, lookupViaSite(12472, 0x2197D4BA01F4EE93L ^ anInt));
        this.cipher = Cipher.getInstance(lookupViaSiteSecond(2580, 0x39759A89008CD43EL ^ anInt));
    }

    /**
     * args[0] must be a String; it is encoded with the platform default charset and then encrypted
     * as bytes.
     */
    public byte[] encryptString(final Object[] args) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        final String input = (String) args[0];
        final byte[] inputBytes = input.getBytes();
        return this.encrypt(new Object[]{inputBytes});
    }

    public byte[] encrypt(final Object[] args) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        final byte[] inputBytes = (byte[]) args[0];
        // Mode 1 is ENCRYPT_MODE; init runs before every doFinal, so an earlier decrypt on the
        // shared cipher does not carry over.
        this.cipher.init(1, this.keySpec);
        return this.cipher.doFinal(inputBytes);
    }

    public byte[] decrypt(final Object[] args) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        final byte[] encryptedBytes = (byte[]) args[0];
        // Uses the same keySpec in DECRYPT_MODE, so it reverses encrypt for this instance's key.
        this.cipher.init(2, this.keySpec);
        return this.cipher.doFinal(encryptedBytes);
    }

    /**
     * Returns the plaintext of one strings entry. On first use it decrypts that entry with a DES
     * key built from all 64 bits of l, then stores it in cache.
     */
    private static String lookupString(final int n, final long l) {
        try {
            // n2 = n ^ (l & 0x7FFF) ^ 0x4C2D. For example, n = 0x4C2D with l's low 15 bits equal
            // to 1 gives n2 = 1. n2 must be 0 or 1, or the array access throws.
            final int n2 = n ^ (int) (l & 0x7FFFL) ^ 0x4C2D;
            if (PayloadCipher.cache[n2] == null) {
                Object[] array;
                try {
                    // The cipher state is kept per thread id, because each miss re-initialises the
                    // Cipher with a new key.
                    final Long value = Thread.currentThread().getId();
                    array = (Object[]) PayloadCipher.threadCipherState.get(value);
                    if (array == null) {
                        array = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        PayloadCipher.threadCipherState.put(value, array);
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                final byte[] key = new byte[8];
                // Builds the DES key from l, most significant byte first, as in the static
                // initializer.
                key[0] = (byte) (l >>> 56);
                for (int i = 1; i < 8; ++i) {
                    key[i] = (byte) (l << i * 8 >>> 56);
                }
                final DESKeySpec keySpec = new DESKeySpec(key);
                final SecretKey secretKey = ((SecretKeyFactory)array[1]).generateSecret(keySpec);
                ((Cipher)array[0]).init(2, secretKey, (IvParameterSpec)array[2]);
                final byte[] doFinal = ((Cipher)array[0]).doFinal(PayloadCipher.strings[n2].getBytes("ISO-8859-1"));
                // The slot is filled once; any later call whose n and l map to the same n2 gets
                // this text, whatever its full l.
                PayloadCipher.cache[n2] = decodeModifiedUtf8(doFinal);
            }
            return PayloadCipher.cache[n2];
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs on a site's first call: array[0] and array[1] are the site's int and long arguments. It
     * rebinds the site to a constant that ignores both, so later calls skip lookupString.
     */
    private static Object bootstrapString(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final Object[] array) {
        final String lookupString = lookupString((int)array[0], (long)array[1]);
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, lookupString), 0, new Class[] { Integer.TYPE, Long.TYPE }));
        return lookupString;
    }

    /**
     * Binds lookup, the new site and name in front of bootstrapStringHandle. The site's own
     * arguments are gathered into an Object[], and explicitCastArguments adapts the result to
     * type.
     */
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapStringHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        }
        catch (Exception e) {
            // A failure while building the handle is rethrown with the name and type in the
            // message.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * The generic cast lets a checked Throwable escape without a throws clause; callers write
     * throw sneakyThrow(...) so the statement still ends the flow.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 once by invoking bootstrapHandle with a Lookup, an empty name and type (int,
     * long)String, then calls the site's current target. A LinkageError raised while linking is
     * stored in the cell and rethrown on every later call instead of being retried.
     */
    private static String lookupViaSite(final int n, final long n2) {
        CallSiteLinkage keep = CallSiteLinkage.cells.get(0);
        if (keep == null) {
            try {
                keep = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Resolves cell 1 once to a static method of this class with bootstrapType's signature;
     * reflective failures are stored as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage keep = CallSiteLinkage.cells.get(1);
        if (keep == null) {
            try {
                keep = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PayloadCipher.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) keep.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType lookupType() {
        return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Works like lookupViaSite but uses its own cell 2, so the two lookups get separate sites and
     * each keeps its own constant.
     */
    private static String lookupViaSiteSecond(final int n, final long n2) {
        CallSiteLinkage keep = CallSiteLinkage.cells.get(2);
        if (keep == null) {
            try {
                keep = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            }
            catch (LinkageError linkageError) {
                keep = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 3 holds the handle of a static (Lookup, MutableCallSite, String, Object[])Object
     * method, resolved the same way as bootstrapHandle.
     */
    private static MethodHandle bootstrapStringHandle() {
        CallSiteLinkage keep = CallSiteLinkage.cells.get(3);
        if (keep == null) {
            try {
                keep = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(PayloadCipher.class, "", bootstrapStringType()), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        return (MethodHandle) keep.get();
    }

    private static MethodType bootstrapStringType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    /**
     * A lead byte below 0xC0 is copied as is. 0xC0-0xDF takes 5 bits plus 6 from the next byte,
     * e.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. 0xE0 and above takes 4 bits plus 6 and 6 from
     * the next two, and is dropped when fewer than two bytes follow. The char array is sized to
     * the byte count, and n counts the chars used.
     */
    private static String decodeModifiedUtf8(final byte[] array) {
        int n = 0;
        final char[] value = new char[array.length];

        for (int i = 0; i < array.length; i++) {
            int n2;
            if (((n2 = (0xFF & array[i])) < 192)) {
                value[n++] = (char) n2;
            }
            else if (n2 < 224) {
                final char c = (char) ((char) (n2 & 0x1F) << 6);
                i++;
                value[n++] = (char)(c | ((char)(array[i] & 0x3F)));
            }
            else if (i < array.length - 2) {
                final char c2 = (char) ((char) (n2 & 0xF) << 12);
                i++;
                final char c3 = (char)(c2 | ((char)(array[i] & 0x3F)) << 6);
                i++;
                value[n++] = (char)(c3 | (char)(array[i] & 0x3F));
            }
        }
        return new String(value, 0, n);
    }

    /**
     * Each cell holds either a linked value or the LinkageError that linking raised.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(4);
        }
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores only into an empty cell, so when two threads link at once the first
         * stored result wins and both return it.
         */
        static CallSiteLinkage keep(final int expected, final Object value, final LinkageError linkageError) {
            CallSiteLinkage.cells.compareAndSet(expected, null, new CallSiteLinkage(value, linkageError));
            return CallSiteLinkage.cells.get(expected);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Checks that the bootstrap returned a CallSite whose target type equals array[2]. Errors
         * pass through unchanged; any other Throwable becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object withArguments = methodHandle.invokeWithArguments(array);
                if (!(withArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)withArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return withArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Rejects a handle with fewer than two parameters or without a leading Lookup. It then
         * casts the handle's result to the class in array[2] through an identity handle.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps each reflective exception to the LinkageError of the same kind, e.g.
         * NoSuchMethodException to NoSuchMethodError. A LinkageError cause is returned as is;
         * otherwise the cause, or the exception itself, becomes the new error's cause.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError initCause;
            if (ex instanceof NoSuchMethodException) {
                initCause = new NoSuchMethodError(ex.getMessage());
            }
            else if (ex instanceof NoSuchFieldException) {
                initCause = new NoSuchFieldError(ex.getMessage());
            }
            else if (ex instanceof IllegalAccessException) {
                initCause = new IllegalAccessError(ex.getMessage());
            }
            else {
                initCause = new IncompatibleClassChangeError(ex.getMessage());
            }
            initCause.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return initCause;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
