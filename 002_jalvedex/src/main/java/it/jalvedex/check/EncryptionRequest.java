/*
 * Wraps the login encryption request packet sent by the server, holding a server id string, the
 * encoded public key bytes and a verify token, and moves them between these fields and the packet
 * buffer in read and write. The int arguments given to readString, the first readByteArray and
 * writeString are computed at runtime rather than written as literals. Each of them comes from a
 * per-site method that links a MutableCallSite on first use. The first invocation of that site
 * runs lookupKey, which decrypts and caches the int, and then rebinds the site to return it as a
 * constant. The static initializer must finish first, because it fills the seed, key words and
 * caches that these lookups read.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Subclasses PacketWrapper typed on itself, so copy receives another EncryptionRequest.
 */
public class EncryptionRequest extends PacketWrapper<EncryptionRequest>
{
    private String serverId;
    private byte[] publicKeyBytes;
    private byte[] verifyToken;
    /**
     * Base value that each method XORs with its own constant; the static block also turns it into
     * the DES key.
     */
    private static final long seed;
    /**
     * One long per key index, filled in the static block and read by lookupKey at the same index.
     */
    private static final long[] keyWords;
    /**
     * Decoded ints by key index; a slot stays null until lookupKey first fills it, so the three
     * slots match the three valid indices.
     */
    private static final Integer[] keyCache;
    /**
     * Raw map keyed by thread id, holding each thread's cipher, key factory and zero IV.
     */
    private static final Map threadCiphers;

    /**
     * Wraps the buffer of an intercepted outgoing packet so read can decode it.
     */
    public EncryptionRequest(final PacketSendEvent buffer) {
        super(buffer);
    }

    /**
     * Stores the given arrays by reference; nothing is copied.
     */
    public EncryptionRequest(final String serverId, final byte[] publicKeyBytes, final byte[] verifyToken) {
        super(PacketType.Login.Server.ENCRYPTION_REQUEST);
        this.serverId = serverId;
        this.publicKeyBytes = publicKeyBytes;
        this.verifyToken = verifyToken;
    }

    /**
     * Keeps only the encoded form from getEncoded, so a null key throws NullPointerException here.
     */
    public EncryptionRequest(final String serverId, final PublicKey publicKey, final byte[] verifyToken) {
        super(PacketType.Login.Server.ENCRYPTION_REQUEST);
        this.serverId = serverId;
        this.publicKeyBytes = publicKey.getEncoded();
        this.verifyToken = verifyToken;
    }

    @Override
    public void read() {
        // Combining the seed with this method's constant and then with each site constant yields
        // the long argument passed to each lookup.
        final long n = EncryptionRequest.seed ^ 0xAAE4E7D683CL;
        // Fields are read in the same order write emits them: server id, then public key, then
        // token.
        this.serverId = readString(lookupKeySite0(15062, 0x6056F18D8871C112L ^ n));
        this.publicKeyBytes = readByteArray(lookupKeySite1(4420, 0x53D53A8E2DDDEA82L ^ n));
        // The token is read last and is bounded by the count of bytes still readable, so it takes
        // its limit from whatever the earlier reads left.
        this.verifyToken = readByteArray(ByteBufHelper.readableBytes(buffer));
    }

    @Override
    public void write() {
        final long n = EncryptionRequest.seed ^ 0x33C84BA0095EL;
        // Only the string write needs a computed int; both arrays use the default writeByteArray.
        writeString(this.serverId, lookupKeySite2(11288, 0x36FA106F84F3B6BFL ^ n));
        writeByteArray(this.publicKeyBytes);
        writeByteArray(this.verifyToken);
    }

    @Override
    public void copy(final EncryptionRequest encryptionRequest) {
        // Copies array references, so both wrappers then share the same key and token arrays.
        this.serverId = encryptionRequest.serverId;
        this.publicKeyBytes = encryptionRequest.publicKeyBytes;
        this.verifyToken = encryptionRequest.verifyToken;
    }

    public String getServerId() {
        return this.serverId;
    }

    public void setServerId(final String serverId) {
        this.serverId = serverId;
    }

    public byte[] getPublicKeyBytes() {
        return this.publicKeyBytes;
    }

    public void setPublicKeyBytes(final byte[] publicKeyBytes) {
        this.publicKeyBytes = publicKeyBytes;
    }

    public PublicKey getPublicKey() {
        // Rebuilds the key object from the stored bytes on every call; nothing is cached.
        return KeyUtil.publicKey(this.publicKeyBytes);
    }

    public void setPublicKey(final PublicKey publicKey) {
        this.publicKeyBytes = publicKey.getEncoded();
    }

    public byte[] getVerifyToken() {
        return this.verifyToken;
    }

    public void setVerifyToken(final byte[] verifyToken) {
        this.verifyToken = verifyToken;
    }

    // Decrypts the key words used by the call sites below.
    static {
        // Any failure here aborts class initialization, so no lookup can run on half-filled
        // statics.
        try {
            seed = 95301924368335L;
            threadCiphers = new HashMap(13);
            final long n = EncryptionRequest.seed ^ 0x3DDA21D431DCL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] array = new byte[8];
            // Packs n into the 8 key bytes big-endian: byte 0 is the top byte, and for i = 1 the
            // shift by 8 brings bits 55 to 48 to the top before the shift right by 56 takes them.
            array[0] = (byte) (n >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(n << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            final long[] longs = new long[3];
            int n3 = 0;
            final String unobfuscateString = "";
            final int length = unobfuscateString.length();
            int n4 = 0;
            // Walks the string 8 chars at a time, and each slice fills the next slot of longs in
            // order.
            do {
                final int start = n4;
                n4 += 8;
                final byte[] bytes = unobfuscateString.substring(start, n4).getBytes("ISO-8859-1");
                final int index = n3++;
                final long block = (bytes[0] & 0xFFL) << 56 | (bytes[1] & 0xFFL) << 48 | (bytes[2] & 0xFFL) << 40
                        | (bytes[3] & 0xFFL) << 32 | (bytes[4] & 0xFFL) << 24 | (bytes[5] & 0xFFL) << 16
                        | (bytes[6] & 0xFFL) << 8 | bytes[7] & 0xFFL;
                final byte[] doFinal = cipher.doFinal(new byte[0]);
                // The first 8 decrypted bytes are packed big-endian into one long, the same way
                // the key bytes were laid out.
                longs[index] = (doFinal[0] & 0xFFL) << 56 | (doFinal[1] & 0xFFL) << 48 | (doFinal[2] & 0xFFL) << 40
                        | (doFinal[3] & 0xFFL) << 32 | (doFinal[4] & 0xFFL) << 24 | (doFinal[5] & 0xFFL) << 16
                        | (doFinal[6] & 0xFFL) << 8 | doFinal[7] & 0xFFL;
            } while (n4 < length);
            keyWords = longs;
            keyCache = new Integer[3];
        } catch (Throwable t) {
            // Rethrows the original throwable unwrapped; the JVM reports it as the failure of
            // class initialization.
            throw sneakyThrow(t);
        }
    }

    // Decrypts the key for a call site once and caches it.
    private static int lookupKey(final int n, final long n2) {
        // The index must land in 0 to 2 to match keyCache and keyWords; any other value throws
        // ArrayIndexOutOfBoundsException.
        final int n3 = n ^ (int) (n2 & 0x7FFFL) ^ 0x3C37;
        // The null check caches each key; two threads can both compute a slot, and they store the
        // same value.
        if (EncryptionRequest.keyCache[n3] == null) {
            final byte[] data = new byte[0];
            final long n4 = EncryptionRequest.keyWords[n3];
            final byte[] input = new byte[0];
            // A Cipher keeps state between init and doFinal, so each thread id gets its own set,
            // which is created on the thread's first lookup.
            final Long id = Thread.currentThread().getId();
            Object[] obj = (Object[]) EncryptionRequest.threadCiphers.get(id);
            final byte[] output;
            try {
                if (obj == null) {
                    obj = new Object[3];
                    obj[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    obj[1] = SecretKeyFactory.getInstance("DES");
                    obj[2] = new IvParameterSpec(new byte[8]);
                    EncryptionRequest.threadCiphers.put(id, obj);
                }
                final DESKeySpec keySpec = new DESKeySpec(data);
                final SecretKey secretKey = ((SecretKeyFactory) obj[1]).generateSecret(keySpec);
                final Cipher cipher = (Cipher) obj[0];
                cipher.init(2, secretKey, (IvParameterSpec) obj[2]);
                output = cipher.doFinal(input);
            }
            catch (Exception ex) {
                // Checked crypto exceptions become unchecked so the int-returning signature stays
                // unchanged.
                throw new RuntimeException("", ex);
            }
            // Uses bytes 4 to 7 of the output big-endian; for example, the bytes 00 00 01 02 give
            // 258.
            EncryptionRequest.keyCache[n3] = (output[4] & 0xFF) << 24 | (output[5] & 0xFF) << 16 | (output[6] & 0xFF) << 8 | output[7] & 0xFF;
        }
        return EncryptionRequest.keyCache[n3];
    }

    private static int lookupKeySite0(final int n, final long n2) {

        // Slot 0 holds this site's CallSite, or the LinkageError from trying to link it, so
        // linking is attempted only once.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linkage.site checks that the bootstrap returned a CallSite of the requested
                // type; keep's compareAndSet makes concurrent first callers all use one stored
                // result.
                linkage = Linkage.keep(0, Linkage.site(EncryptionRequest.bootstrapHandle(), MethodHandles.lookup(), "", EncryptionRequest.lookupKeyType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            final CallSite site = (CallSite)linkage.get();
            // invokeExact needs the exact (int, long)int shape, which the cast supplies. The first
            // call reaches bootstrapKey, and later calls hit the constant it installs.
            return (int) site.getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            // Rethrows unchanged, so checked throwables from the handle escape without wrapping.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {

        // Slot 1 caches the bootstrap handle shared by all three call sites.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(EncryptionRequest.class, "", EncryptionRequest.bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Converts the reflective failure to a LinkageError so it can be cached and thrown
                // by get on every call.
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError2) {
                linkage = Linkage.keep(1, null, linkageError2);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // The standard invokedynamic bootstrap shape is (Lookup, String, MethodType)CallSite.
        final Class[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, array);
    }

    private static MethodType lookupKeyType() {
        // (int, long)int matches lookupKey and the per-site methods.
        final Class[] array = new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(Integer.TYPE, array);
    }

    private static int lookupKeySite1(final int n, final long n2) {

        // Works like the site 0 method but uses slot 2, so this site links and caches on its own.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(EncryptionRequest.bootstrapHandle(), MethodHandles.lookup(), "", EncryptionRequest.lookupKeyType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            final CallSite site = (CallSite)linkage.get();
            return (int) site.getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static int lookupKeySite2(final int n, final long n2) {

        // Works like the site 0 method but uses slot 3.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(EncryptionRequest.bootstrapHandle(), MethodHandles.lookup(), "", EncryptionRequest.lookupKeyType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            final CallSite site = (CallSite)linkage.get();
            return (int) site.getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapKeyHandle() {

        // Slot 4 caches the handle that bootstrap installs as each site's first target.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(EncryptionRequest.class, "", EncryptionRequest.bootstrapKeyType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(4, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError2) {
                linkage = Linkage.keep(4, null, linkageError2);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapKeyType() {
        // The trailing Object[] receives the site's (int, long) arguments, boxed by asCollector.
        final Class[] array = new Class[4];
        array[0] = MethodHandles.Lookup.class;
        array[1] = MutableCallSite.class;
        array[2] = String.class;
        array[3] = Object[].class;
        return MethodType.methodType(Integer.TYPE, array);
    }

    /**
     * The unchecked cast to T lets a checked throwable pass as unchecked, and the return type lets
     * callers write throw before the call.
     */
    private static <T extends Throwable > RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T)t;
    }


    private static int bootstrapKey(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final Object[] array) {

        // array[0] and array[1] are the boxed int and long from the first invocation of the site.
        final int lookupKey = lookupKey((int) array[0], (long)array[1]);
        // Rebinds the site to a constant that ignores both arguments, so later calls skip
        // lookupKey; this first call still returns the computed value.
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, lookupKey), 0, Integer.TYPE, Long.TYPE));
        return lookupKey;


    }

    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {

        // The target first routes every call into the key bootstrap, with lookup, site and name
        // already bound.
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // asCollector boxes the site's arguments into Object[], and explicitCastArguments
            // adapts the handle to the site's exact type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(EncryptionRequest.bootstrapKeyHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, s), methodType));
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), ex);
        }
        return mutableCallSite;

    }



    /**
     * Holds either a linked value or the error from linking it; instances never change after
     * construction.
     */
    private static final class Linkage
    {
        /**
         * Slots 0, 2 and 3 hold call sites, and slots 1 and 4 hold bootstrap handles.
         */
        final static AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        Linkage(final Object o, final LinkageError error) {
            super();
            this.value = o;
            this.error = error;
        }

        static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
            // The first store wins, and the slot is read back so a losing thread uses the winner's
            // result.
            Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
            return Linkage.cells.get(n);
        }

        Object get() {
            // A cached error is thrown again on each access instead of retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object o = methodHandle.invokeWithArguments(array);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the requested MethodType; a target of any other type is rejected.
                if (!((CallSite) o).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }

        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Requires at least two parameters with Lookup first, which is the bootstrap
                // shape.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }


                final Object o = methodHandle.invokeWithArguments(array);
                // The identity handle of array[2]'s class casts the result to that class.
                final MethodHandle identity = MethodHandles.identity((Class) array[2]);
                return identity.invoke(o);

            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            // Reuses a LinkageError cause as it is; otherwise maps the exception kind to the
            // matching error, with IncompatibleClassChangeError as the default.
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                LinkageError linkageError2 = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError2 = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    linkageError2 = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    linkageError2 = new NoSuchFieldError(ex.getMessage());
                }
                // The cause is the exception's own cause when it has one, else the exception
                // itself.
                linkageError2.initCause((ex.getCause() != null) ? ex.getCause() : ex);
                linkageError = linkageError2;
            }
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        static {
            // Five slots, indexed 0 to 4 by the linking methods above.
            cells = new AtomicReferenceArray<Linkage>(5);
        }
    }
}
