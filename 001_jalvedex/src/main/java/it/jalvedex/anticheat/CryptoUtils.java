/*
 * Computes message digests of byte arrays, input streams, URLs and a resource stored next to a
 * class, and also joins byte arrays, reads a stream into memory and holds one shared boolean flag.
 * The algorithm names and the resource suffix come from a small table of DES/CBC-encrypted strings
 * loaded in the static initializer. Each string is reached through a MutableCallSite whose first
 * call decrypts it and then rebinds the site to a constant. Most public methods take their
 * arguments packed in an Object array, and every long in those arrays is XORed with key before
 * use. digestUrl calls digestStream, which calls read and then digestWithAlgorithm.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.digest.DigestUtils;

public class CryptoUtils {

    /**
     * Shared flag read by getFlag, isFlagClear and read, and written by setFlag; the static
     * initializer sets it to false and concatBytes may write it back.
     */
    private static boolean flag;

    /**
     * XOR mask applied to every long argument of the public methods; the static initializer also
     * XORs it with another constant to derive its DES key.
     */
    private static final long key = 131078698520376L;

        /**
         * Ciphertexts, one per slot, indexed by the slot number decryptString computes; filled
         * once by the static initializer.
         */
        private static final String[] encodedStrings;
        /**
         * Decrypted strings at the same indices as encodedStrings; a slot stays null until its
         * first decryption.
         */
        private static final String[] stringCache;
        /**
         * Cipher, SecretKeyFactory and IV per thread, keyed by thread id, so threads do not share
         * one stateful Cipher instance.
         */
        private static final Map<Long, Object[]> cipherByThread;
        /**
         * Length of the buffer read allocates for each chunk it takes from a stream.
         */
        private static final long bufferSize;

        static {
                try {
                        cipherByThread = new HashMap<>(13);
                        // The same derived long builds both DES keys in this block.
                        long k = key ^ 0x3f1c334324f9L;
                        setFlag(false);

                        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
                        // Splits k into eight bytes, most significant first: keyBytes[i] shifts
                        // byte i to the top and then down to the low bits; for k =
                        // 0x0102030405060708 the array is {1, 2, 3, 4, 5, 6, 7, 8}.
                        byte[] keyBytes = new byte[8];
                        keyBytes[0] = (byte) (k >>> 56);
                        for (int i = 1; i < keyBytes.length; ++i) {
                                keyBytes[i] = (byte) (k << (i * 8) >>> 56);
                        }
                        // CBC needs an IV; eight zero bytes are used here, and decryptString uses
                        // the same kind of IV, so both stay consistent.
                        cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
                                        new IvParameterSpec(new byte[8]));

                        // Blocks are prefixed by their length; each one decrypts to one string
                        final String data = "";
                        // The first block length is 16; off starts at -1 so the first
                        // pre-increment lands on 0, and after each block off points at the char
                        // holding the next block's length, which the next pre-increment skips. For
                        // example, a block at 0 to 15 puts its length char at 16 and the next
                        // block at 17.
                        final int n = data.length();
                        final String[] strings = new String[3];
                        int bi = 0;
                        char bl = 0x10;
                        int off = -1;
                        while (true) {
                                off++;
                                // ISO-8859-1 maps each char in 0 to 255 to one byte, so the block
                                // keeps exactly bl bytes.
                                byte[] block = data.substring(off, off + bl).getBytes("ISO-8859-1");
                                // Interning makes equal decrypted strings share one instance.
                                strings[bi++] = decodeBytes(cipher.doFinal(block)).intern();
                                if ((off += bl) >= n) {
                                        break;
                                }
                                bl = data.charAt(off);
                        }

                        encodedStrings = strings;
                        stringCache = new String[3];

                        // Second cipher with no padding, keyed from the same k as the first, whose
                        // output supplies the read buffer length.
                        Cipher mask = Cipher.getInstance("DES/CBC/NoPadding");
                        SecretKeyFactory maskFactory = SecretKeyFactory.getInstance("DES");
                        byte[] maskKeyBytes = new byte[8];
                        maskKeyBytes[0] = (byte) (k >>> 56);
                        for (int i = 1; i < maskKeyBytes.length; ++i) {
                                maskKeyBytes[i] = (byte) (k << (i * 8) >>> 56);
                        }
                        mask.init(Cipher.DECRYPT_MODE, maskFactory.generateSecret(new DESKeySpec(maskKeyBytes)),
                                        new IvParameterSpec(new byte[8]));
                        long t = 8064697630428029391L;
                        byte[] b = mask.doFinal(new byte[] {});
                        // Joins the first eight output bytes into a long, most significant first,
                        // with each byte masked by 0xFF so sign extension does not spread into
                        // higher bits.
                        bufferSize = ((long) (b[0] & 0xFF) << 56) | ((long) (b[1] & 0xFF) << 48)
                                        | ((long) (b[2] & 0xFF) << 40) | ((long) (b[3] & 0xFF) << 32)
                                        | ((long) (b[4] & 0xFF) << 24) | ((long) (b[5] & 0xFF) << 16)
                                        | ((long) (b[6] & 0xFF) << 8) | (long) (b[7] & 0xFF);
                } catch (Throwable th) {
                        // rethrowChecked throws th itself; the throw keyword only tells the
                        // compiler the block ends. A non-Error thrown here surfaces to the JVM as
                        // ExceptionInInitializerError and the class stays unusable.
                        throw rethrowChecked(th);
                }
        }

        /**
         * Decodes a UTF-8-like byte form: a value below 192 becomes one char as is, 192 to 223
         * opens a two-byte char, and 224 and up opens a three-byte char. For 0xC3 0xA9 the result
         * is (0x03 << 6) | 0x29 = 0xE9.
         */
        private static String decodeBytes(byte[] bytes) {
                char[] chars = new char[bytes.length]; // always large enough
                int len = 0;
                for (int i = 0, sz = bytes.length; i < sz; ++i) {
                        int c = 0xFF & bytes[i];
                        if (c < 192) {
                                chars[len++] = (char) c;
                        } else if (c < 224) {
                                chars[len++] = (char) (((char) (c & 0x1F)) << 6 | (char) (bytes[++i] & 0x3F));
                        } else if (i < sz - 2) {
                                chars[len++] = (char) (((char) (c & 0xF)) << 12 | ((char) (bytes[++i] & 0x3F)) << 6
                                                | (char) (bytes[++i] & 0x3F));
                        }
                }
                // len can be less than bytes.length because multi-byte sequences give one char.
                return new String(chars, 0, len);
        }

        /**
         * Returns the plaintext for a slot chosen from the low 15 bits of key XOR offset XOR
         * 28671; for example, offset 1 with low bits 28670 gives slot 0. The same long is also the
         * DES key.
         */
        private static String decryptString(int offset, long key) {
                try {
                        int si = (int) (key & 32767L) ^ offset ^ 28671;
                        // Check if already decrypted (fast path)
                        if (stringCache[si] != null) {
                                return stringCache[si];
                        }

                        // Slow path: decrypt on first access
                        long k = key;
                        Object[] cipherBox;
                        try {
                                // Thread ids select the cached cipher objects, so a thread reuses
                                // its own cipher objects on each call.
                                Long threadId = Thread.currentThread().getId();
                                cipherBox = cipherByThread.get(threadId);
                                if (null == cipherBox) {
                                        cipherBox = new Object[3];
                                        cipherBox[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                                        cipherBox[1] = SecretKeyFactory.getInstance("DES");
                                        cipherBox[2] = new IvParameterSpec(new byte[8]);
                                        cipherByThread.put(threadId, cipherBox);
                                }
                        } catch (Exception x) {
                                // Wraps any failure creating the cipher objects in an unchecked
                                // exception with the cause kept.
                                throw new RuntimeException("", x);
                        }
                        // The whole key argument, split most significant byte first, becomes the
                        // DES key, so the plaintext depends on every bit of the caller's long.
                        byte[] keyBytes = new byte[8];
                        keyBytes[0] = (byte) (k >>> 56);
                        for (int i = 1; i < keyBytes.length; ++i) {
                                keyBytes[i] = (byte) (k << (i * 8) >>> 56);
                        }
                        DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                        SecretKey secretKey = ((SecretKeyFactory) cipherBox[1]).generateSecret(desKeySpec);

                        ((Cipher) cipherBox[0]).init(Cipher.DECRYPT_MODE, secretKey,
                                        (IvParameterSpec) cipherBox[2]);

                        final byte[] encrypted = encodedStrings[si].getBytes("ISO-8859-1");
                        // Stores the plaintext before returning so later calls for this slot take
                        // the cached branch above.
                        stringCache[si] = decodeBytes(((Cipher) cipherBox[0]).doFinal(encrypted));

                        return stringCache[si];
                } catch (Throwable th) {
                        throw rethrowChecked(th);
                }
        }

        /**
         * Runs on the first call through a site built by bootstrap, with objArr holding the call's
         * Integer and Long. It then rebinds the site to a constant that ignores both arguments, so
         * later calls skip decryptString entirely.
         */
        private static Object constantBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite,
                        String str, Object[] objArr) {
                String cst = decryptString(((Integer) objArr[0]).intValue(), ((Long) objArr[1]).longValue());
                mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, cst), 0,
                                new Class[] { int.class, long.class }));
                // Returned so the first call still gets its value, since the rebinding only
                // affects later calls.
                return cst;
        }

        /**
         * Because T is erased, the cast is unchecked and the original throwable leaves unchanged
         * without a throws clause; the RuntimeException return type lets callers write throw in
         * front of the call.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowChecked(
                        Throwable th) throws T {
                throw (T) th;
        }

        /**
         * Returns its argument unchanged.
         */
        private static Throwable unwrapThrowable(Throwable th) {
                return th;
        }

        /**
         * Private constructor: the class has only static members and is never instantiated.
         */
        private CryptoUtils() {
        }

        /**
         * Caches one resolved value or one LinkageError per slot. Slot 0 holds the resourceSuffix
         * site, 1 the bootstrap handle, 2 the digestNameOf site, 3 the digestNameWithAlgorithm
         * site and 4 the constantBootstrap handle.
         */
        private static final class CallLinkage {
                final Object v;
                final LinkageError t;

                static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(
                                5);

                CallLinkage(Object obj, LinkageError linkageError) {
                        this.v = obj;
                        this.t = linkageError;
                }

                /**
                 * compareAndSet writes only into an empty slot, so the first writer wins and every
                 * racing thread gets back the same stored cell, whether value or error.
                 */
                static CallLinkage keepLinked(int i, Object obj,
                                LinkageError linkageError) {
                        cells.compareAndSet(i, null,
                                        new CallLinkage(obj, linkageError));
                        return cells.get(i);
                }

                /**
                 * A stored error is thrown again on every access, so a failed link stays failed
                 * for the life of the class.
                 */
                Object get() {
                        if (this.t != null) {
                                throw this.t;
                        }
                        return this.v;
                }

                /**
                 * Runs a bootstrap handle with (lookup, name, type) and accepts the result only if
                 * it is a CallSite whose target type equals objArr[2]. Errors pass through
                 * unchanged and any other throwable becomes a BootstrapMethodError.
                 */
                static Object linkSite(MethodHandle methodHandle,
                                Object... objArr) {
                        try {
                                Object invokeWithArguments = methodHandle
                                                .invokeWithArguments(objArr);
                                if (invokeWithArguments instanceof CallSite) {
                                        if (((CallSite) invokeWithArguments).getTarget()
                                                        .type().equals(objArr[2])) {
                                                return invokeWithArguments;
                                        }
                                        throw new WrongMethodTypeException();
                                }
                                throw new ClassCastException();
                        } catch (Error e) {
                                throw e;
                        } catch (Throwable th) {
                                throw new BootstrapMethodError(th);
                        }
                }

                /**
                 * Accepts only a handle whose first parameter is a Lookup and which takes at least
                 * two parameters, then passes its result through an identity handle of type
                 * objArr[2]. Any conversion failure there ends as a BootstrapMethodError.
                 */
                static Object linkConstant(MethodHandle methodHandle,
                                Object... objArr) {
                        try {
                                if (methodHandle.type().parameterCount() < 2
                                                || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                                        throw new BootstrapMethodError();
                                }
                                return MethodHandles.identity((Class<?>) objArr[2]).invoke(
                                                methodHandle.invokeWithArguments(objArr));
                        } catch (Error e) {
                                throw e;
                        } catch (Throwable th) {
                                throw new BootstrapMethodError(th);
                        }
                }

                /**
                 * Turns a reflective failure into the matching LinkageError. A cause that is
                 * already a LinkageError is returned as is; otherwise IllegalAccessException,
                 * NoSuchMethodException and NoSuchFieldException map to their Error counterparts,
                 * and anything else becomes IncompatibleClassChangeError.
                 */
                static LinkageError toLinkageError(
                                ReflectiveOperationException reflectiveOperationException) {
                        if (reflectiveOperationException
                                        .getCause() instanceof LinkageError) {
                                return (LinkageError) reflectiveOperationException
                                                .getCause();
                        }
                        IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(
                                        reflectiveOperationException.getMessage());
                        // These three exception types are distinct subclasses, so at most one of
                        // the following branches replaces the default.
                        if (reflectiveOperationException instanceof IllegalAccessException) {
                                incompatibleClassChangeError = new IllegalAccessError(
                                                reflectiveOperationException.getMessage());
                        }
                        if (reflectiveOperationException instanceof NoSuchMethodException) {
                                incompatibleClassChangeError = new NoSuchMethodError(
                                                reflectiveOperationException.getMessage());
                        }
                        if (reflectiveOperationException instanceof NoSuchFieldException) {
                                incompatibleClassChangeError = new NoSuchFieldError(
                                                reflectiveOperationException.getMessage());
                        }
                        // The chained cause is the original cause when present, otherwise the
                        // reflective exception itself.
                        incompatibleClassChangeError.initCause(
                                        reflectiveOperationException.getCause() == null
                                                        ? reflectiveOperationException
                                                        : reflectiveOperationException.getCause());
                        return incompatibleClassChangeError;
                }

                @SuppressWarnings("unchecked")
                static <T extends Throwable> RuntimeException rethrowUnchecked(
                                Throwable th) throws T {
                        throw (T) th;
                }
        }

        /**
         * Builds a site whose first target collects all call arguments into an Object[] and calls
         * constantBootstrap with lookup, site and name bound in front. For type (int,long)String,
         * asCollector gathers two arguments, so objArr[0] is the Integer and objArr[1] the Long.
         */
        private static CallSite bootstrap(MethodHandles.Lookup lookup,
                        String str, MethodType methodType) {
                MutableCallSite mutableCallSite = new MutableCallSite(methodType);
                try {
                        final MethodHandle collectedBootstrap = constantBootstrapHandle().asCollector(Object[].class,
                                        methodType.parameterCount());
                        final MethodHandle boundBootstrap = MethodHandles.insertArguments(collectedBootstrap, 0,
                                        lookup, mutableCallSite, str);
                        // explicitCastArguments fits the Object return to the site's declared
                        // type, which the MutableCallSite requires of any target.
                        mutableCallSite.setTarget(MethodHandles.explicitCastArguments(boundBootstrap, methodType));
                        return mutableCallSite;
                } catch (Exception x) {
                        throw new RuntimeException("" + " : " + str + " : "
                                        + methodType.toString(), x);
                }
        }

        /**
         * Links the site in cell 0 on first use and calls it. Once the site has linked, later
         * calls return the first decrypted value whatever offset and key they pass.
         */
        private static String resourceSuffix(int offset, long key) {
                try {
                        CallLinkage cs = CallLinkage.cells.get(0);
                        if (cs == null) {
                                try {
                                        MethodHandle mh = bootstrapHandle();
                                        Object obj = CallLinkage.linkSite(mh, MethodHandles.lookup(), "",
                                                        decryptStringType());
                                        cs = CallLinkage.keepLinked(0, obj, null);
                                } catch (LinkageError t) {
                                        cs = CallLinkage.keepLinked(0, null, t);
                                }
                        }
                        // invokeExact needs static types exactly (int,long)String; the cast keeps
                        // the second argument typed as long.
                        return (String) ((CallSite) cs.get()).getTarget().invokeExact(offset, (long) key);
                } catch (Throwable th) {
                        throw CallLinkage.rethrowUnchecked(th);
                }
        }

        /**
         * Looks up a static method of CryptoUtils with bootstrapType and caches it in cell 1; a
         * lookup failure is cached as a LinkageError and thrown now and on every later call.
         */
        private static MethodHandle bootstrapHandle() {
                Object value;
                CallLinkage cs = CallLinkage.cells.get(1);
                if (cs == null) {
                        MethodHandle handle;
                        try {
                                handle = MethodHandles.lookup().findStatic(CryptoUtils.class, "",
                                                bootstrapType());
                        } catch (ReflectiveOperationException ex) {
                                cs = CallLinkage.keepLinked(1, null, CallLinkage.toLinkageError(ex));
                                return (MethodHandle) cs.get();
                        } catch (LinkageError th) {
                                cs = CallLinkage.keepLinked(1, null, th);
                                return (MethodHandle) cs.get();
                        }
                        value = handle;
                        cs = CallLinkage.keepLinked(1, value, null);
                }
                return (MethodHandle) cs.get();
        }

        /**
         * Same shape as bootstrap: (Lookup, String, MethodType) returning CallSite.
         */
        private static MethodType bootstrapType() {
                Class clsArr[] = new Class[3];
                clsArr[0] = MethodHandles.Lookup.class;
                clsArr[1] = String.class;
                clsArr[2] = MethodType.class;
                return MethodType.methodType(CallSite.class, clsArr);
        }

        /**
         * Type (int,long)String shared by decryptString and by every site the string accessors
         * call.
         */
        private static MethodType decryptStringType() {
                Class clsArr[] = new Class[2];
                clsArr[0] = int.class;
                clsArr[1] = long.class;
                return MethodType.methodType(String.class, clsArr);
        }

        /**
         * Same linking as resourceSuffix, using cell 2, so this string has its own site and its
         * own cached constant.
         */
        private static String digestNameOf(int offset, long key) {
                try {
                        CallLinkage cs = CallLinkage.cells.get(2);
                        if (cs == null) {
                                try {
                                        MethodHandle mh = bootstrapHandle();
                                        Object obj = CallLinkage.linkSite(mh, MethodHandles.lookup(), "",
                                                        decryptStringType());
                                        cs = CallLinkage.keepLinked(2, obj, null);
                                } catch (LinkageError t) {
                                        cs = CallLinkage.keepLinked(2, null, t);
                                }
                        }
                        return (String) ((CallSite) cs.get()).getTarget().invokeExact(offset, (long) key);
                } catch (Throwable th) {
                        throw CallLinkage.rethrowUnchecked(th);
                }
        }

        /**
         * Same linking as resourceSuffix, using cell 3.
         */
        private static String digestNameWithAlgorithm(int offset, long key) {
                try {
                        CallLinkage cs = CallLinkage.cells.get(3);
                        if (cs == null) {
                                try {
                                        MethodHandle mh = bootstrapHandle();
                                        Object obj = CallLinkage.linkSite(mh, MethodHandles.lookup(), "",
                                                        decryptStringType());
                                        cs = CallLinkage.keepLinked(3, obj, null);
                                } catch (LinkageError t) {
                                        cs = CallLinkage.keepLinked(3, null, t);
                                }
                        }
                        return (String) ((CallSite) cs.get()).getTarget().invokeExact(offset, (long) key);
                } catch (Throwable th) {
                        throw CallLinkage.rethrowUnchecked(th);
                }
        }

        /**
         * Caches the constantBootstrap lookup in cell 4, with failures stored and rethrown as in
         * bootstrapHandle.
         */
        private static MethodHandle constantBootstrapHandle() {
                Object value;
                CallLinkage cs = CallLinkage.cells.get(4);
                if (cs == null) {
                        MethodHandle handle;
                        try {
                                handle = MethodHandles.lookup().findStatic(CryptoUtils.class, "",
                                                constantBootstrapType());
                        } catch (ReflectiveOperationException ex) {
                                cs = CallLinkage.keepLinked(4, null, CallLinkage.toLinkageError(ex));
                                return (MethodHandle) cs.get();
                        } catch (LinkageError th) {
                                cs = CallLinkage.keepLinked(4, null, th);
                                return (MethodHandle) cs.get();
                        }
                        value = handle;
                        cs = CallLinkage.keepLinked(4, value, null);
                }
                return (MethodHandle) cs.get();
        }

        /**
         * Matches constantBootstrap: (Lookup, MutableCallSite, String, Object[]) returning Object.
         */
        private static MethodType constantBootstrapType() {
                Class clsArr[] = new Class[4];
                clsArr[0] = MethodHandles.Lookup.class;
                clsArr[1] = MutableCallSite.class;
                clsArr[2] = String.class;
                clsArr[3] = Object[].class;
                return MethodType.methodType(Object.class, clsArr);
        }



        /**
         * Returns a new array with args[0] followed by args[2]; for {1, 2} and {3} the result is
         * {1, 2, 3}. args[1] must be a Long or the cast throws.
         */
        public static byte[] concatBytes(Object[] args) {
                byte[] bArr = (byte[]) args[0];
                long im = (Long) args[1];
                byte[] bArr2 = (byte[]) args[2];
                im = key ^ im;
                byte[] result = new byte[bArr.length + bArr2.length];
                System.arraycopy(bArr, 0, result, 0, bArr.length);

                boolean flagClear = isFlagClear();

                System.arraycopy(bArr2, 0, result, bArr.length, bArr2.length);

                // When PacketWrapper.TY() returns non-null, the result returns without writing the
                // flag.
                if (PacketWrapper.TY() != null) {
                        return result;
                }

                // isFlagClear is the negation of the flag, so this writes back the value read
                // above unless another thread changed it in between.
                setFlag(!flagClear);

                return result;
        }

        /**
         * Reports the flag's negation; a RuntimeException is rethrown as is.
         */
        public static boolean isFlagClear() {
                try {
                        return (!getFlag());
                } catch (RuntimeException x) {
                        throw rethrowChecked(unwrapThrowable(x));
                }
        }

        /**
         * Expects args[0] as a Long and args[1] as the data. The algorithm name is decrypted with
         * a key that mixes in the caller's masked long, so the name depends on that argument.
         */
        public static byte[] digestOf(Object[] args) {
                long im = (Long) args[0];
                byte[] data = (byte[]) args[1];
                im = key ^ im;
                try {
                        MessageDigest mdv = MessageDigest
                                        .getInstance(digestNameOf(19950, 0x31dba3541638299aL ^ im));
                        byte[] digest = mdv.digest(data);
                        return digest;
                } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                }
        }

        /**
         * new String(byte[]) decodes with the platform default charset.
         */
        public static String bytesToString(Object[] args) {
                byte[] bytes = (byte[]) args[0];
                return new String(bytes);
        }

        /**
         * Like digestOf, but an unknown algorithm propagates as NoSuchAlgorithmException instead
         * of becoming null.
         */
        public static byte[] digestWithAlgorithm(Object[] args) throws NoSuchAlgorithmException {
                long im = (Long) args[0];
                byte[] data = (byte[]) args[1];
                im = key ^ im;
                MessageDigest digest = MessageDigest
                                .getInstance(digestNameWithAlgorithm(8951, 0x4f7a6dba5a2f3170L ^ im));
                digest.update(data);
                return digest.digest();
        }

        /**
         * Hashes a resource named by the owner class's simple name plus a decrypted suffix;
         * Class.getResource resolves such a relative name against the owner's package.
         * DigestUtils.md5Hex reads the stream to its end and returns lowercase hex.
         */
        public static String md5OfResource(Object[] args)
                        throws Exception {
                long im = (Long) args[0];
                Class<?> owner = (Class<?>) args[1];
                im = key ^ im;
                boolean flagClear = isFlagClear();
                String resSuffix = resourceSuffix(6201, 0x261412c5ccee8885L ^ im);
                InputStream in = owner.getResource(owner.getSimpleName() + resSuffix).openStream();
                String hash;
                try {
                        hash = DigestUtils.md5Hex(in);
                } catch (Throwable t) {
                        // The close runs only when the masked value is non-negative and either the
                        // flag was set or the stream exists; a close failure is added as
                        // suppressed so the hashing error stays the one thrown.
                        if (im >= 0L && (!flagClear || in != null)) {
                                try {
                                        in.close();
                                } catch (Throwable closeError) {
                                        t.addSuppressed(closeError);
                                }
                        }
                        throw t;
                }
                // Returns without closing when the flag was clear and the stream is null;
                // otherwise the stream is closed before returning.
                if (flagClear && in == null) {
                        return hash;
                }
                in.close();
                return hash;
        }

        /**
         * Reads the stream in chunks into memory. The flag is read once at entry, so a change made
         * during the loop does not affect it.
         */
        public static byte[] read(Object[] args) throws IOException {
                InputStream in = (InputStream) args[0];
                long im = (Long) args[1];
                im = key ^ im;

                boolean flagSet = getFlag();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // One buffer is reused for every chunk; only the bytes each read reports are
                // copied out.
                byte[] buffer = new byte[(int) bufferSize];
                while (true) {
                        int bytesRead = in.read(buffer, 0, buffer.length);
                        // End of stream returns what was gathered; for example, a 10-byte stream
                        // with a 4-byte buffer gives chunks of 4, 4 and 2 and then -1, yielding
                        // all 10 bytes.
                        if (bytesRead == -1) {
                                baos.flush();
                                break;
                        }
                        // A negative masked value stops before any chunk is copied, giving an
                        // empty array.
                        if (im < 0L) {
                                break;
                        }
                        baos.write(buffer, 0, bytesRead);
                        // With the flag set only the first chunk is kept; with it clear the loop
                        // continues to end of stream.
                        if (flagSet) {
                                break;
                        }
                        if (!flagSet) {
                                continue;
                        }
                        if (im >= 0L) {
                                PacketWrapper.JJ(new String[5]);
                                baos.flush();
                                break;
                        }
                }
                return baos.toByteArray();
        }

        public static void setFlag(boolean f) {
                flag = f;
        }

        public static boolean getFlag() {
                return flag;
        }

        /**
         * Reads the whole stream with read and digests the bytes with digestWithAlgorithm. Each
         * callee XORs its long with key again, so read sees the caller's long XOR 0x6466902833aeL
         * and the digest step sees it XOR 0x53975179d7faL.
         */
        public static byte[] digestStream(Object[] args)
                        throws IOException, NoSuchAlgorithmException {
                long im = (Long) args[0];
                InputStream in = (InputStream) args[1];
                im = key ^ im;
                long m = im ^ 0x53975179d7faL;
                long n = im ^ 0x6466902833aeL;
                Object[] readArgs = new Object[2];
                readArgs[1] = n;
                readArgs[0] = in;
                byte[] input = read(readArgs);
                Object[] digestArgs = new Object[2];
                digestArgs[1] = input;
                digestArgs[0] = m;
                return digestWithAlgorithm(digestArgs);
        }

        /**
         * Opens the URL and passes the stream to digestStream with a long that, after digestStream
         * removes the key again, is the caller's long XOR 0x66b55779ecc2L.
         */
        public static byte[] digestUrl(Object[] args)
                        throws IOException, NoSuchAlgorithmException {
                URL url = (URL) args[0];
                long im = (Long) args[1];
                im = key ^ im;
                long m = im ^ 0x66b55779ecc2L;
                InputStream stream = url.openStream();
                Object[] streamArgs = new Object[2];
                streamArgs[1] = stream;
                streamArgs[0] = m;
                return digestStream(streamArgs);
        }


}
