/*
 * Wraps a javax.crypto Cipher whose key is a digest of a connection key mixed with a seed, and
 * encrypts or decrypts byte arrays with it. The names passed to SecretKeySpec and
 * Cipher.getInstance are entries of an encrypted static string table. They are fetched through
 * MutableCallSites that are linked lazily and kept in CallSiteLinker slots. The first fetch
 * decrypts the entry with DES and caches it, then rebinds the site to a constant. Later fetches
 * skip decryption.
 */
package it.jalvedex.check;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoStream {
    /**
     * Output of CryptoUtil.digestBytes, used as the raw bytes of keySpec.
     */
    private final byte[] key;
    private final SecretKeySpec keySpec;
    /**
     * One Cipher per instance; encrypt and decrypt set its mode with init on every call.
     */
    private final Cipher cipher;

    /**
     * XORed into both the string-table key and each instance's input seed.
     */
    private static final long seed;

    /**
     * Ciphertext entries kept as ISO-8859-1 strings, one char per byte.
     */
    private static final String[] encodedStrings;

    /**
     * Lazily filled plaintext cache, parallel to encodedStrings and indexed the same way.
     */
    private static final String[] decodedStrings;

    /**
     * Maps a thread id to an Object[] of {Cipher, SecretKeyFactory, IvParameterSpec}, so each
     * thread decrypts with its own Cipher.
     */
    private static final Map threadCache;

    // Decrypts the class's string table with a DES key derived from the seed.
    static {
        try {
            seed = 77007009604463L;
            threadCache = new HashMap<>(13);
            long stringKey = seed ^ 0x7256fd270262L;
            Cipher strings$cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Lays the long out big-endian: byte i is (key << 8i) >>> 56, so 0x0102030405060708
            // gives bytes 01..08.
            keyBytes[0] = (byte) (stringKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (stringKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            strings$cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            String[] strings = new String[2];
            int count = 0;
            String data = "";
            int length = data.length();
            // Each chunk is preceded by a char giving its length, except the first, which is 16.
            // The first pass reads [0,16), then reads the length at 16. The next pass skips that
            // char and reads [17, 17+length).
            char chunkLength = '\u0010';
            int offset = -1;
            while (true) {
                offset++;
                strings[count++] = decodeModifiedUtf8(strings$cipher.doFinal(data.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = data.charAt(offset);
            }

            encodedStrings = strings;
            decodedStrings = new String[2];
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped; the class then fails to initialize.
            throw sneakyThrow(throwable);
        }
    }

    public CryptoStream(long inputSeed, String connectionKey) throws NoSuchPaddingException, NoSuchAlgorithmException {
        // The delegate XORs seed in again, cancelling it. The digest seed becomes inputSeed ^
        // 0x4b0ac7277f98L ^ 0x22f8e6f68c92L. getBytes uses the platform default charset.
        this(connectionKey.getBytes(), CryptoStream.seed ^ inputSeed ^ 0x4b0ac7277f98L);
    }

    public CryptoStream(byte[] connectionKey, long inputSeed) throws NoSuchPaddingException, NoSuchAlgorithmException {
        inputSeed = CryptoStream.seed ^ inputSeed;
        long digestSeed = inputSeed ^ 0x22f8e6f68c92L;
        // Splits the 64-bit value into bits 63..32, 31..16 and 15..0. For example,
        // 0x1122334455667788 gives high 0x11223344, middle 0x5566 and low 0x7788.
        int high = (int) (digestSeed >>> 32);
        int middle = (int) (digestSeed << 32 >>> 48);
        int low = (int) (digestSeed << 48 >>> 48);
        Object[] digestArgs = new Object[4];
        // The short cast sign-extends, so a 16-bit value of 0xAABB becomes -21829 while 0x7788
        // stays positive.
        digestArgs[3] = (int) (short) low;
        // Slots run high, middle, key bytes, low; digestBytes receives them in this order.
        digestArgs[2] = connectionKey;
        digestArgs[1] = (int) (short) middle;
        digestArgs[0] = high;
        this.key = CryptoUtil.digestBytes(digestArgs);
        // The table entry is resolved with a key that includes inputSeed, so a different seed
        // yields a different decryption key.
        this.keySpec = new SecretKeySpec(this.key, resolveFirst(4788, 0x4e89b2f27dd85cdcL ^ inputSeed));
        this.cipher = Cipher.getInstance(resolveSecond(17381, 0x1a8c0dd3a6b18d8cL ^ inputSeed));
    }

    public byte[] encryptText(Object[] args) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        // args[0] must be a String; it is encoded with the default charset and passed to encrypt.
        String text = (String) args[0];
        byte[] bytes = text.getBytes();
        return this.encrypt(new Object[]{ bytes });
    }

    public byte[] encrypt(Object[] args) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] data = (byte[]) args[0];
        // Mode 1 is Cipher.ENCRYPT_MODE; re-initializing resets any state left by an earlier call.
        this.cipher.init(1, this.keySpec);
        return this.cipher.doFinal(data);
    }

    public byte[] decrypt(Object[] args) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] data = (byte[]) args[0];
        // Mode 2 is Cipher.DECRYPT_MODE; data must be the output of encrypt under the same key.
        this.cipher.init(2, this.keySpec);
        return this.cipher.doFinal(data);
    }

    /**
     * Decodes one-, two- and three-byte sequences into chars; output is sized by byte count and
     * trimmed to the chars actually written.
     */
    private static String decodeModifiedUtf8(byte[] data) {
        int count = 0;
        char[] output = new char[data.length];

        for (int i = 0; i < output.length; i++) {
            int b = (int)data[i] & 255;
            // Bytes below 0xC0, including lone continuation bytes, are copied through as single
            // chars.
            if (b < 192) {
                output[count++] = (char)b;
            } else if (b < 224) {
                // Two-byte form: 0xC3 0xA9 gives ((0x03) << 6) | 0x29 = 0xE9.
                output[count++] = (char)((char)((char)(b & 31) << 6) | (char)(data[++i] & 63));
            } else if (i < output.length - 2) {
                output[count++] = (char)((char)((char)(b & 15) << 12) | (char)((char)(data[++i] & 63) << 6) | (char)(data[++i] & 63));
            }
        }

        return new String(output, 0, count);
    }

    // Decrypts and caches one string table entry, using a per-thread cipher.
    private static String decryptEntry(int id, long key) {
        try {
            // The table index is id XOR the low 15 bits of key XOR 27652. For example, id 0 with
            // key bits 27653 gives index 1.
            int index = id ^ (int)(key & 32767L) ^ 27652;

            if (decodedStrings[index] == null) {
                Object[] threadVars;
                try {
                    long thread = Thread.currentThread().getId();
                    threadVars = (Object[])threadCache.get(thread);
                    // Cipher objects are stateful, so each thread creates and keeps its own set on
                    // first use.
                    if (threadVars == null) {
                        threadCache.put(thread, threadVars = new Object[]{ Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) });
                    }
                } catch (Exception err) {
                    throw new RuntimeException("", err);
                }

                byte[] keyBytes = new byte[8];
                // Same big-endian layout as the static block.
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }

                ((Cipher)threadVars[0]).init(2, ((SecretKeyFactory)threadVars[1]).generateSecret(new DESKeySpec(keyBytes)), (IvParameterSpec)threadVars[2]);

                // ISO-8859-1 maps each char 0–255 back to one byte, recovering the raw ciphertext.
                byte[] encodedBytes = encodedStrings[index].getBytes("ISO-8859-1");

                decodedStrings[index] = decodeModifiedUtf8(((Cipher)threadVars[0]).doFinal(encodedBytes));
            }

            return decodedStrings[index];
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Runs on the first call through a site. It decrypts from path (the boxed int id and long
     * key), then retargets the site to a constant that ignores its (int, long) arguments.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] path) {
        String constant = decryptEntry((Integer)path[0], (Long)path[1]);
        MethodHandle handle = MethodHandles.constant(String.class, constant);

        MethodHandle target = MethodHandles.dropArguments(handle, 0, new Class[]{ Integer.TYPE, Long.TYPE });
        site.setTarget(target);
        return constant;
    }

    /**
     * The site's first target gathers the call's arguments into an Object[] with lookup, site and
     * info prepended. explicitCastArguments reshapes that target to the site's own signature.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String info, MethodType signature) {
        MutableCallSite callSite = new MutableCallSite(signature);
        try {
            MethodHandle target = collectorHandle().asCollector(Object[].class, signature.parameterCount());

            MethodHandle modifiedTarget = MethodHandles.insertArguments(target, 0, new Object[]{ lookup, callSite, info });
            modifiedTarget = MethodHandles.explicitCastArguments(modifiedTarget, signature);

            callSite.setTarget(modifiedTarget);
            return callSite;
        } catch (Exception oops) {
            throw new RuntimeException("" + " : " + info + " : " + signature.toString(), oops);
        }
    }

    /**
     * The type parameter is erased, so checked throwables escape undeclared; the return type lets
     * callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links slot 0 once and reuses it. A LinkageError is stored too, so every later call rethrows
     * it.
     */
    private static String resolveFirst(int id, long key) {
        CallSiteLinker callSiteLinker;
        if ((callSiteLinker = CallSiteLinker.cells.get(0)) == null) {
            try {
                MethodHandle bootstrapMethod = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType signature = decryptType();
                Object siteInstance = CallSiteLinker.site(bootstrapMethod, lookup, name, signature);
                callSiteLinker = CallSiteLinker.keep(0, siteInstance, null);
            } catch (LinkageError err) {
                callSiteLinker = CallSiteLinker.keep(0, null, err);
            }
        }

        try {
            CallSite callSite = (CallSite)callSiteLinker.get();
            MethodHandle target = callSite.getTarget();

            MethodHandle handle = target;
            // invokeExact needs the exact (int, long)String shape that decryptType gives the site.
            return (String)handle.invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 caches a static method of this class with bootstrapSiteType's shape. Reflective
     * failures are stored as LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker callSiteLinker;
        if ((callSiteLinker = CallSiteLinker.cells.get(1)) == null) {
            try {
                MethodHandle found = MethodHandles.lookup().findStatic(CryptoStream.class, "", bootstrapSiteType());

                Object handle = found;
                callSiteLinker = CallSiteLinker.keep(1, handle, null);
            } catch (ReflectiveOperationException err) {
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(err));
            } catch (LinkageError err) {
                callSiteLinker = CallSiteLinker.keep(1, null, err);
            }
        }

        MethodHandle handle = (MethodHandle)callSiteLinker.get();
        return handle;
    }

    private static MethodType bootstrapSiteType() {
        return MethodType.methodType(CallSite.class, new Class[]{ MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{ Integer.TYPE, Long.TYPE });
    }

    /**
     * Same as resolveFirst but uses slot 2, so it has a separate call site.
     */
    private static String resolveSecond(int id, long key) {
        CallSiteLinker callSiteLinker;
        if ((callSiteLinker = CallSiteLinker.cells.get(2)) == null) {
            try {
                MethodHandle bootstrapMethod = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType signature = decryptType();
                Object siteInstance = CallSiteLinker.site(bootstrapMethod, lookup, name, signature);
                callSiteLinker = CallSiteLinker.keep(2, siteInstance, null);
            } catch (LinkageError err) {
                callSiteLinker = CallSiteLinker.keep(2, null, err);
            }
        }

        try {
            CallSite callSite = (CallSite)callSiteLinker.get();
            MethodHandle target = callSite.getTarget();

            MethodHandle handle = target;
            return (String)handle.invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 3 caches the static method with collectorType's shape, which bootstrapCallSite wraps.
     */
    private static MethodHandle collectorHandle() {
        CallSiteLinker callSiteLinker;
        if ((callSiteLinker = CallSiteLinker.cells.get(3)) == null) {
            try {
                MethodHandle found = MethodHandles.lookup().findStatic(CryptoStream.class, "", collectorType());

                Object handle = found;
                callSiteLinker = CallSiteLinker.keep(3, handle, null);
            } catch (ReflectiveOperationException err) {
                callSiteLinker = CallSiteLinker.keep(3, null, CallSiteLinker.failure(err));
            } catch (LinkageError err) {
                callSiteLinker = CallSiteLinker.keep(3, null, err);
            }
        }

        MethodHandle handle = (MethodHandle)callSiteLinker.get();
        return handle;
    }

    private static MethodType collectorType() {
        return MethodType.methodType(Object.class, new Class[]{ MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    /**
     * Slots 0 and 2 hold the two call sites, and slots 1 and 3 hold method handles.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object value, LinkageError error) {
            CallSiteLinker newVal = new CallSiteLinker(value, error);
            // compareAndSet lets the first writer win; racing threads all return the stored cell.
            cells.compareAndSet(i, null, newVal);
            return (CallSiteLinker)cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                // A failed link is replayed as the same error on each access.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args is (lookup, name, type). The result must be a CallSite whose target type equals
         * args[2]. Errors pass through and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object site = bootstrapMethod.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                // Accepts only bootstraps taking a Lookup first. The result is cast to the class
                // in args[2].
                if (boot.type().parameterCount() >= 2 && boot.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)args[2]).invoke(boot.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            // A cause that is already a LinkageError is returned as it is.
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError)err.getCause();
            }

            // Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the
            // matching Error, and anything else to IncompatibleClassChangeError.
            LinkageError le = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                le = new IllegalAccessError(err.getMessage());
            }

            if (err instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(err.getMessage());
            }

            if (err instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(err.getMessage());
            }

            le.initCause(err.getCause() == null ? err : err.getCause());
            return le;
        }

        /**
         * Same unchecked rethrow as sneakyThrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }
}
