/*
 * Provides static helpers that hash class resources, URL streams and byte arrays, join arrays and
 * turn bytes into text, each taking its arguments packed in an Object[] at fixed positions. Most
 * helpers XOR a caller-supplied long with key and pass the result to stringSite0, stringSite1 or
 * stringSite2 to get a string such as a resource suffix or digest algorithm name. Each stringSite
 * method lazily links a MutableCallSite through LinkageCell. On the first call the site decrypts
 * one DES-encrypted table entry, and from then on it returns that string as a constant. The static
 * initializer must finish first, since it fills the string tables and emptyDigestKey. The shared
 * flag field decides whether flagCode returns 87 or 0, and concatBytes can change it.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.security.DigestInputStream;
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

public class CryptoUtil {

    /**
     * Shared mutable state: the static initializer sets it to 45, flagCode returns 87 only while
     * it is 0, and concatBytes rewrites it.
     */
    private static int flag;
    /**
     * XORed into every caller-supplied long, and XORed with a second constant to form the key used
     * by the static initializer.
     */
    private static final long key;
    /**
     * Three ISO-8859-1 chunks filled by the static initializer; decryptString decrypts the entry
     * at a derived index.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled cache parallel to encryptedStrings; an entry stays null until decryptString
     * first decrypts that index.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to a {Cipher, SecretKeyFactory, IvParameterSpec} triple, so each thread
     * reuses its own cipher objects.
     */
    private static final Map threadCiphers;
    /**
     * Eight output bytes of the second cipher packed big-endian; digestUrlStream truncates it to
     * int for its read buffer length.
     */
    private static final long emptyDigestKey;

    static {
        // Any failure here is rethrown unchanged, so it surfaces as an initialization failure of
        // the class and every later use of it fails.
        try {
            key = 30972206953673L;
            threadCiphers = new HashMap(13);
            // Non-zero, so flagCode returns 0 until something sets flag back to 0.
            setFlag(45);

            long decryptKey = key ^ 0x2fc36c807130L;

            // Decrypt the encrypted string table
            {
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");

                // Splits the long into eight bytes, most significant first; for 0x0102030405060708
                // the bytes are 01, 02, 03, 04, 05, 06, 07, 08.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (decryptKey >>> 56);

                for (int i = 1; i < 8; i++) {
                    long shifted = decryptKey << i * 8;
                    keyBytes[i] = (byte) (shifted >>> 56);
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = factory.generateSecret(spec);

                // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
                cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));

                String src = "";
                int index = src.length();
                String[] strings = new String[3];
                int offset = 0;
                char blockSize = 16;
                int i = -1;

                // Walks src as length-prefixed chunks: the first chunk is 16 chars with no prefix,
                // and each later chunk's length is the char just before it. Each chunk is
                // decrypted, UTF-8 decoded, interned and stored in order.
                do {
                    i++;
                    String subString = src.substring(i, i + blockSize);

                    try {
                        byte[] srcBytes = subString.getBytes("ISO-8859-1");
                        byte[] decryptedBytes = cipher.doFinal(srcBytes);
                        String decrypted = decodeUtf8(decryptedBytes).intern();

                        strings[offset++] = decrypted;
                    } catch (Throwable e) {
                        throw wrapThrowable(e);
                    }

                    // For the first chunk, i goes from 0 to 16, so charAt(16) is the next length
                    // and the following i++ starts that chunk at 17.
                    i += blockSize;
                    if (i >= index) {
                        break;
                    }

                    blockSize = src.charAt(i);
                } while (true);

                encryptedStrings = strings;
                decryptedStrings = new String[3];
            }

            // Same key and zero IV as above, but without padding.
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKey >>> 56);

            for (int i = 1; i < 8; i++) {
                long keyValue = decryptKey << i * 8;
                keyBytes[i] = (byte) (keyValue >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(spec);

            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));

            long spareKey = -6634203293135133796L;
            byte[] input = new byte[0];
            byte[] e = cipher.doFinal(input);
            // Big-endian packing: e[0] becomes the top byte and e[7] the lowest.
            emptyDigestKey = (e[0] & 255L) << 56 | (e[1] & 255L) << 48 |
                    (e[2] & 255L) << 40 | (e[3] & 255L) << 32 |
                    (e[4] & 255L) << 24 | (e[5] & 255L) << 16 |
                    (e[6] & 255L) << 8 | e[7] & 255L;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private CryptoUtil() {}

    /**
     * bytes[] → String
     */
    public static String bytesToString(Object[] providedData) {
        int decryptKey = 0;
        // Reads only slot 0. new String(byte[]) decodes with the platform default charset.
        byte[] bytes = (byte[]) providedData[decryptKey++];
        return new String(bytes);
    }

    /**
     * Generate an MD5 from the contents of a resource located next to the given class
     */
    public static String md5OfResource(Object[] providedData) throws Exception {
        // Slot 0 holds the Class and slot 1 the long that is XORed with key.
        int decryptKey = 0;
        Class cc = (Class) providedData[decryptKey++];
        long mdkey = (long) providedData[decryptKey++];
        mdkey ^= key;

        // 87 when flag is 0 and 0 otherwise; the close conditions below test this local copy.
        int flag = flagCode();
        // getResource resolves the name relative to the class's package. If no such resource
        // exists it returns null, and openStream then throws NullPointerException.
        InputStream jarFile = cc.getResource(cc.getSimpleName() + stringSite0(13914, 0xe13815ab3ffc69dL ^ mdkey))
                .openStream();

        String md5;
        try {
            // md5Hex reads the stream to its end and returns 32 lowercase hex characters.
            md5 = DigestUtils.md5Hex(jarFile);
        } catch (Throwable error) {
            // The stream is closed on failure only when mdkey is positive. A close failure is
            // attached as suppressed so the read error stays primary.
            if (mdkey > 0L && (flag != 0 || jarFile != null)) {
                try {
                    jarFile.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
            }

            throw error;
        }

        if (flag != 0 || jarFile != null) jarFile.close();
        return md5;
    }

    /**
     * bytes[] → digest byte[]
     */
    public static byte[] digestBytes(Object[] providedData) {
        // Slots 0, 1 and 3 are Integers and slot 2 is the byte array to digest.
        int i = (Integer) providedData[0];
        int j = (Integer) providedData[1];
        byte[] bytes = (byte[]) providedData[2];
        int k = (Integer) providedData[3];
        // Puts i in the top 32 bits, the low 16 bits of j in bits 16 to 31 and the low 16 bits of
        // k in bits 0 to 15; i=1, j=2, k=3 gives 0x0000000100020003.
        long mdkey = ((long) i << 32) | ((long) j << 48) >>> 32 | ((long) k << 48) >>> 48;
        mdkey ^= key;

        try {
            // The algorithm name comes from stringSite1, derived from mdkey.
            MessageDigest md = MessageDigest.getInstance(stringSite1(1702, 0x521f2195f5440a3eL ^ mdkey));
            return md.digest(bytes);
        } catch (Exception e) {
            // Any failure, including an unknown algorithm, is printed and yields null, so callers
            // must handle a null result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Create a new array consisting of the contents passed in.
     */
    public static byte[] concatBytes(Object[] providedData) {
        int decryptKey = 0;
        // Slots 0 and 1 are the arrays, with slot 0 placed first, and slot 2 is the long.
        byte[] bytes1 = (byte[]) providedData[decryptKey++];
        byte[] bytes2 = (byte[]) providedData[decryptKey++];
        long mdkey = (long) providedData[decryptKey++];
        mdkey ^= key;

        // If the lengths together exceed Integer.MAX_VALUE the sum wraps negative and the
        // allocation throws NegativeArraySizeException.
        byte[] allBytes = new byte[bytes1.length + bytes2.length];
        System.arraycopy(bytes1, 0, allBytes, 0, bytes1.length);
        int flag = flagCode();
        System.arraycopy(bytes2, 0, allBytes, bytes1.length, bytes2.length);
        // When PacketWrapper has a state, flag becomes flagCode()+1: 88 if flag was 0, otherwise
        // 1.
        if (PacketWrapper.getState() != null) {
            flag++;
            setFlag(flag);
        }
        return allBytes;
    }

    /**
     * Computes a digest of the data read from the given url
     *
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static byte[] digestUrlStream(Object[] providedData) throws IOException, NoSuchAlgorithmException {
        int decryptKey = 0;
        // Slot order differs from md5OfResource: the long comes first, then the URL.
        long mdkey = (long) providedData[decryptKey++];
        URL url = (URL) providedData[decryptKey++];
        mdkey ^= key;

        int flag = flagCode();
        InputStream stream = url.openStream();

        byte[] result;
        try {
            // The algorithm name comes from stringSite2. try-with-resources closes the
            // DigestInputStream, which closes the underlying stream.
            try (DigestInputStream digestStream = new DigestInputStream(stream, MessageDigest.getInstance(stringSite2(12261, 0x76e1cc8c67061e4aL ^ mdkey)))) {
                byte[] buffer = new byte[(int) emptyDigestKey];
                int read;

                readLoop:
                while ((read = digestStream.read(buffer)) != -1) {
                    do {
                        if (mdkey > 0L) {
                            if (flag != 0) {
                                break readLoop;
                            }
                            digestStream.getMessageDigest().update(buffer, 0, read);
                        }

                        if (flag == 0) {
                            continue readLoop;
                        }
                    } while (mdkey <= 0L);

                    PacketWrapper.setState(new String[2]);
                    break;
                }

                MessageDigest digest = digestStream.getMessageDigest();
                result = digest.digest();
            }
        } catch (Throwable error) {
            // On failure, the stream is closed only when mdkey is non-negative, and any close
            // error is attached as suppressed.
            if (mdkey >= 0L && (flag != 0 || stream != null)) {
                try {
                    stream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
            }

            throw error;
        }

        if (flag != 0 || stream != null) stream.close();
        return result;
    }


    /**
     * Writes the shared flag that flagCode and concatBytes read.
     */
    public static void setFlag(int paramFlag) {
        flag = paramFlag;
    }

    public static int getFlag() {
        return flag;
    }

    public static int flagCode() {
        // Example: after the static initializer the flag is 45, so this is false and flagCode
        // returns 0.
        boolean flag = getFlag() == 0 ? true : false;
        return flag ? 87 : 0;
    }

    private static Throwable wrapThrowable(Throwable t) {
        // Returns its argument unchanged; the caller throws it, so failures while reading the
        // table propagate as they are.
        return t;
    }

    private static String decodeUtf8(byte[] input) {
        // Hand-written decoder covering one- to three-byte forms. Bytes below 192 are copied as
        // single chars, 192 to 223 start a two-byte form and 224 and up start a three-byte form.
        int ib = 0;
        int len = input.length;
        char[] buffer = new char[len];
        int ob = 0;

        while (ib < len) {
            int n;
            if ((n = 255 & input[ib]) < 192) {
                buffer[ob++] = (char) n;
            } else if (n < 224) {
                // Example: C3 A9 gives (3 << 6) | 0x29 = 0xE9. A lead byte in the last position
                // reads past the end and throws ArrayIndexOutOfBoundsException.
                buffer[ob++] = (char) ((char) ((char) (n & 31) << 6) | (char) (input[++ib] & 63));
            } else if (ib < len - 2) {
                buffer[ob++] = (char) ((char) ((char) ((char) ((char) (n & 15) << 12) | (char) ((char) (input[++ib] & 63) << 6)) | (char) (input[++ib] & 63)));
            }
            ib++;
        }

        return new String(buffer, 0, ob);
    }

    private static String decryptString(int stringIndex, long stringKey) {
        try {
            // The index must land in 0..2, the table size; any other value throws
            // ArrayIndexOutOfBoundsException, which the outer catch rethrows.
            int decryptIndex = stringIndex ^ (int) (stringKey & 32767L) ^ 5805;
            if (decryptedStrings[decryptIndex] == null) {
                Object[] cipherParams;
                try {
                    // One cipher set per thread
                    Long threadId = Thread.currentThread().getId();
                    cipherParams = (Object[]) threadCiphers.get(threadId);

                    if (cipherParams == null) {
                        cipherParams = new Object[3];
                        cipherParams[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParams[1] = SecretKeyFactory.getInstance("DES");
                        cipherParams[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, cipherParams);
                    }
                } catch (Exception e) {
                    // Setup failures are wrapped with an empty message, so the cause carries the
                    // detail.
                    throw new RuntimeException("", e);
                }

                byte[] keyBytes = new byte[8];
                // stringKey itself supplies the DES key, split most significant byte first as in
                // the static initializer.
                keyBytes[0] = (byte) (stringKey >>> 56);

                for (int i = 1; i < 8; i++) {
                    long shifted = stringKey << i * 8;
                    keyBytes[i] = (byte) (shifted >>> 56);
                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherParams[1]).generateSecret(keySpec);

                ((Cipher) cipherParams[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParams[2]);
                byte[] bytes = encryptedStrings[decryptIndex].getBytes("ISO-8859-1");
                // Only the first lookup of an index decrypts; later calls return the cached
                // string.
                decryptedStrings[decryptIndex] = decodeUtf8(((Cipher) cipherParams[0]).doFinal(bytes));
            }

            return decryptedStrings[decryptIndex];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Resolves the string once and then binds the call site to the constant
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
        // args[0] and args[1] are the int and long passed to the call site.
        int i = (Integer) args[0];
        long l = (long) args[1];
        String s = decryptString(i, l);
        // Rebinds the site to a constant handle that ignores its (int, long) arguments, so later
        // calls skip decryption. This first call returns s directly.
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, s), 0, new Class[]{Integer.TYPE, Long.TYPE}));
        return s;
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup callerClass, String methodName, MethodType methodType) {
        // The site's type must be (int, long)String, because LinkageCell.site rejects a target of
        // any other type.
        MutableCallSite callSite = new MutableCallSite(methodType);

        try {
            // Pre-binds the lookup, site and name to the constant bootstrap handle and collects
            // the remaining call arguments into an Object[] to match bootstrapConstant's last
            // parameter.
            Object extraInfo = MethodHandles.insertArguments(constantBootstrap().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{callerClass, callSite, methodName});
            // explicitCastArguments adapts the Object result and boxed arguments to the site's
            // exact type, as invokeExact requires.
            callSite.setTarget(MethodHandles.explicitCastArguments((MethodHandle) extraInfo, methodType));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + methodName + " : " + methodType.toString(), e);
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // Type erasure removes the cast, so checked exceptions pass undeclared. The
        // RuntimeException return type lets callers write throw rethrow(e) and satisfy the
        // compiler.
        throw (T) t;
    }

    private static String stringSite0(int string, long mask) {
        // Slot 0 holds this method's call site. A linkage error is cached too, so a failed link is
        // rethrown on every later call rather than retried.
        CryptoUtil.LinkageCell linkageCell = (CryptoUtil.LinkageCell) CryptoUtil.LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                linkageCell = CryptoUtil.LinkageCell.keep(0, CryptoUtil.LinkageCell.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linkageCell = CryptoUtil.LinkageCell.keep(0, (Object) null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String type, which stringSiteType supplies at
            // link time.
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(string, mask);
        } catch (Throwable thrown) {
            throw CryptoUtil.LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle callSiteBootstrap() {
        // Slot 1 caches a handle to the static method of this class whose type comes from
        // callSiteBootstrapType.
        CryptoUtil.LinkageCell linkageCell = (CryptoUtil.LinkageCell) CryptoUtil.LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = CryptoUtil.LinkageCell.keep(1, MethodHandles.lookup().findStatic(CryptoUtil.class, "", callSiteBootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException exception) {
                // A reflective failure is turned into the matching LinkageError before caching.
                linkageCell = CryptoUtil.LinkageCell.keep(1, (Object) null, CryptoUtil.LinkageCell.failure(exception));
            } catch (LinkageError error) {
                linkageCell = CryptoUtil.LinkageCell.keep(1, (Object) null, error);
            }
        }

        return (MethodHandle) linkageCell.get();
    }

    private static MethodType callSiteBootstrapType() {
        // Has the same parameter and return types as bootstrapCallSite.
        Class[] clazzes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, clazzes);
    }

    private static MethodType stringSiteType() {
        // Shared by all three string sites; their invokeExact calls pass exactly an int and a long
        // and cast the result to String.
        Class[] clazzes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clazzes);
    }

    private static String stringSite1(int string, long mask) {
        // Slot 2, linked and cached the same way as stringSite0.
        CryptoUtil.LinkageCell linkageCell = (CryptoUtil.LinkageCell) CryptoUtil.LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                linkageCell = CryptoUtil.LinkageCell.keep(2, CryptoUtil.LinkageCell.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linkageCell = CryptoUtil.LinkageCell.keep(2, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(string, mask);
        } catch (Throwable thrown) {
            throw CryptoUtil.LinkageCell.pass(thrown);
        }
    }

    private static String stringSite2(int string, long mask) {
        // Slot 3, linked and cached the same way as stringSite0.
        CryptoUtil.LinkageCell linkageCell = (CryptoUtil.LinkageCell) CryptoUtil.LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                linkageCell = CryptoUtil.LinkageCell.keep(3, CryptoUtil.LinkageCell.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linkageCell = CryptoUtil.LinkageCell.keep(3, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(string, mask);
        } catch (Throwable thrown) {
            throw CryptoUtil.LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle constantBootstrap() {
        // Slot 4 caches a handle to the static method of this class whose type comes from
        // constantBootstrapType.
        CryptoUtil.LinkageCell linkageCell = (CryptoUtil.LinkageCell) CryptoUtil.LinkageCell.cells.get(4);
        if (linkageCell == null) {
            try {
                linkageCell = CryptoUtil.LinkageCell.keep(4, MethodHandles.lookup().findStatic(CryptoUtil.class, "", constantBootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException exception) {
                linkageCell = CryptoUtil.LinkageCell.keep(4, (Object) null, CryptoUtil.LinkageCell.failure(exception));
            } catch (LinkageError error) {
                linkageCell = CryptoUtil.LinkageCell.keep(4, (Object) null, error);
            }
        }

        return (MethodHandle) linkageCell.get();
    }

    private static MethodType constantBootstrapType() {
        // Has the same parameter and return types as bootstrapConstant.
        Class[] clazzes = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, clazzes);
    }

    // Lazily linked call sites and method handles, cached per slot
    private static final class LinkageCell {
        /**
         * Slots 0, 2 and 3 hold the call sites of stringSite0, stringSite1 and stringSite2; slots
         * 1 and 4 hold bootstrap handles.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int slot, Object value, LinkageError error) {
            // The first writer wins. A thread that loses the race gets the winner's cell, so every
            // caller of a slot sees one value or one error.
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return (LinkageCell) cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                // Rethrows the same cached error object on every call.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                // args are (lookup, name, type). The result must be a CallSite whose target type
                // equals args[2], the requested type.
                Object callSite = handle.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return callSite;
                }
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // Accepts only handles with at least two parameters whose first is a Lookup. The
                // result is passed through an identity handle for the class in args[2].
                if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(handle.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // subtype, defaulting to IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                // The original cause, or else the exception itself, becomes the new error's cause.
                LinkageError error2 = (LinkageError) ((Throwable) error).initCause(exception.getCause() == null ? exception : exception.getCause());
                return (LinkageError) error2;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same undeclared throw as rethrow, used by the string sites to pass failures from
            // invokeExact.
            throw (T) t;
        }
    }
}
