/*
 * Wraps a cookie-response packet that carries a resource-location key and an optional byte
 * payload, read and written through the PacketWrapper helpers. The public payload limit and the
 * length bound used while reading are not literals: they are produced at run time by decryptInt,
 * which runs DES in CBC mode with a zero IV and caches each result in INT_CACHE. Those values are
 * reached through MutableCallSite objects whose first call computes the value and then relinks to
 * a constant. CallSiteLinkage keeps one resolved handle or linkage error per slot in an atomic
 * array, so each slot is linked once and reused. The static initializer must complete before read
 * runs, because read depends on SEED and on these call sites.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.common.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;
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

import org.jetbrains.annotations.Nullable;

/**
 * The self-typed parameter T lets copy accept the concrete subclass and read its key and payload
 * directly.
 */
public abstract class WrapperCommonCookieResponse<T extends WrapperCommonCookieResponse<T>> extends PacketWrapper<T> {
    /**
     * Assigned once in the static initializer from decryptIntSite rather than from a literal.
     */
    public static final int MAX_PAYLOAD_SIZE;

    private ResourceLocation key;
    /**
     * A null payload means the optional field is absent on the wire.
     */
    private byte @Nullable [] payload;

    /**
     * Mixed by XOR with per-use constants to form DES key material and the context values passed
     * to decryptInt.
     */
    private static final long SEED;
    /**
     * One long per slot, filled by the initializer loop; decryptInt looks up entry n after
     * remapping its index.
     */
    private static final long[] ENCRYPTED_INTS;
    /**
     * Lazily filled; a null entry means that slot has not been computed yet.
     */
    private static final Integer[] INT_CACHE;
    // Per-thread cipher, key factory and IV, keyed by thread id
    private static final Map THREAD_CIPHERS;

    static {
        // Any throwable, including checked crypto exceptions, is rethrown unchecked, so class
        // initialization fails instead of leaving the static finals unset.
        try {
            SEED = 120653384893299L;
            THREAD_CIPHERS = new HashMap<>(13);
            long keyBits = SEED ^ 0x31333e61e6deL;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits keyBits big-endian into eight bytes. For i = 1, shifting left by 8 drops the
            // top byte and the unsigned shift right by 56 leaves the second-highest byte.
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            DESKeySpec dks = new DESKeySpec(keyBytes);
            SecretKey sk = keyFactory.generateSecret(dks);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, sk, new IvParameterSpec(new byte[8]));

            long[] result = new long[2];
            int autoIdx = 0;
            String input = "";
            int blen = input.length();
            int end = 0;
            // Consumes the input in 8-byte chunks, storing one long per chunk at the next autoIdx
            // slot.
            do {
                int start = end;
                end += 8;
                byte[] raw = input.substring(start, end).getBytes("ISO-8859-1");
                int resultIdx = autoIdx++;

                // Packs the chunk big-endian, with byte 0 as the most significant.
                long block = (raw[0] & 0xffL) << 56 | (raw[1] & 0xffL) << 48 | (raw[2] & 0xffL) << 40
                        | (raw[3] & 0xffL) << 32 | (raw[4] & 0xffL) << 24 | (raw[5] & 0xffL) << 16
                        | (raw[6] & 0xffL) << 8 | raw[7] & 0xffL;
                byte[] overflowIn = cipher.doFinal(new byte[]{});

                // The first eight output bytes are packed big-endian into the slot for this chunk.
                result[resultIdx] = (overflowIn[0] & 0xffL) << 56 | (overflowIn[1] & 0xffL) << 48
                        | (overflowIn[2] & 0xffL) << 40 | (overflowIn[3] & 0xffL) << 32
                        | (overflowIn[4] & 0xffL) << 24 | (overflowIn[5] & 0xffL) << 16
                        | (overflowIn[6] & 0xffL) << 8 | overflowIn[7] & 0xffL;
            } while (end < blen);
            ENCRYPTED_INTS = result;
            // Two cache slots, matching the size of result.
            INT_CACHE = new Integer[2];
            // Goes through call-site slot 0; decryptInt turns 1359 and the context into the real
            // slot index.
            MAX_PAYLOAD_SIZE = decryptIntSite(1359, keyBits ^ 0x65a860d1f3649c05L);
        } catch (Throwable thrown) {
            // rethrowUnchecked never returns; its return type only lets this statement compile as
            // a throw.
            throw rethrowUnchecked(thrown);
        }
    }

    @Deprecated
    public WrapperCommonCookieResponse(PacketSendEvent event) {
        super(event);
    }

    public WrapperCommonCookieResponse(PacketReceiveEvent event) {
        super(event);
    }

    /**
     * Builds an outgoing packet, storing the key and the payload array reference as given.
     */
    protected WrapperCommonCookieResponse(PacketTypeCommon packetType, ResourceLocation key, byte @Nullable [] payload) {
        super(packetType);
        this.key = key;
        this.payload = payload;
    }

    @Override
    public void read() {
        // The key must be read before the optional payload, mirroring the order used by write.
        this.key = readIdentifier();
        // The payload length is bounded by a value computed at run time through call-site slot 2.
        this.payload = readOptional((helper) -> {
            long keyBits = SEED ^ 0x69861ab76f9eL;
            return helper.readByteArray(byteArrayLength(16353, 0x2de3ee07e1f5afeaL ^ keyBits));
        });
    }

    @Override
    public void write() {
        writeIdentifier(this.key);
        // The payload may be null; writeOptional receives it together with the array writer.
        writeOptional(this.payload, PacketWrapper::writeByteArray);
    }

    @Override
    public void copy(T wrapper) {
        // The payload array is shared with the source wrapper, not cloned.
        this.key = wrapper.getKey();
        this.payload = wrapper.getPayload();
    }

    public ResourceLocation getKey() {
        return this.key;
    }

    public void setKey(ResourceLocation key) {
        this.key = key;
    }

    public byte @Nullable [] getPayload() {
        return this.payload;
    }

    public void setPayload(byte @Nullable [] payload) {
        this.payload = payload;
    }

    /**
     * Runs on the first call through a site. It computes the value, then retargets the site to a
     * constant handle that ignores its (int, long) arguments, so later calls return the value
     * without decrypting again.
     */
    private static int bootstrapIntTarget(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        int value = decryptInt((Integer) args[0], (Long) args[1]);
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, value), 0, Integer.TYPE, Long.TYPE));
        return value;
    }

    /**
     * The slot is n XOR (ctx & 32767) XOR 0x3ce6. On a cache miss, the method decrypts a block
     * with this thread's cipher objects and keeps the low 32 bits.
     */
    private static int decryptInt(int n, long ctx) {
        if (INT_CACHE[n ^= (int) (ctx & 32767L) ^ 0x3ce6] == null) {
            byte[] key = new byte[]{};
            long enc = ENCRYPTED_INTS[n];
            byte[] xb = new byte[]{};
            // The boxed thread id is the map key, so each thread builds its own Cipher, key
            // factory and IV.
            Long threadId = Thread.currentThread().getId();
            Object[] threadObject = (Object[]) THREAD_CIPHERS.get(threadId);

            byte[] computedDecryption;
            try {
                // Builds the cipher objects the first time a thread reaches here, then stores them
                // for reuse.
                if (threadObject == null) {
                    threadObject = new Object[3];
                    threadObject[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    threadObject[1] = SecretKeyFactory.getInstance("DES");
                    threadObject[2] = new IvParameterSpec(new byte[8]);
                    THREAD_CIPHERS.put(threadId, threadObject);
                }

                DESKeySpec dks = new DESKeySpec(key);
                SecretKey sk = ((SecretKeyFactory) threadObject[1]).generateSecret(dks);
                Cipher cipher = (Cipher) threadObject[0];
                cipher.init(2, sk, (IvParameterSpec) threadObject[2]);
                computedDecryption = cipher.doFinal(xb);
            } catch (Exception ex) {
                // Checked crypto failures are wrapped, with the class path as the message.
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/common/client/WrapperCommonCookieResponse", ex);
            }

            // Bytes 4 to 7 of the block are combined big-endian into the int, and bytes 0 to 3 are
            // ignored.
            int decrypted = (computedDecryption[4] & 255) << 24 | (computedDecryption[5] & 255) << 16 | (computedDecryption[6] & 255) << 8 | computedDecryption[7] & 255;
            INT_CACHE[n] = decrypted;
        }
        return INT_CACHE[n];
    }

    /**
     * Creates a site whose first target collects the call's arguments into an Object[] and
     * forwards them, with lookup, site and name prepended, to bootstrapIntTarget, which then
     * replaces this target.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle mh = intTargetBootstrapHandle();
            // For the (int, long) site type, this packs both arguments into a two-element
            // Object[], matching args[0] and args[1] in bootstrapIntTarget.
            mh = mh.asCollector(Object[].class, type.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, lookup, site, name);
            // Adapts the boxed handle back to the site's exact (int, long)int type.
            mh = MethodHandles.explicitCastArguments(mh, type);
            site.setTarget(mh);
            return site;
        } catch (Exception ex) {
            throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/common/client/WrapperCommonCookieResponse"
                    + " : " + name + " : " + type.toString(), ex);
        }
    }

    /**
     * The cast to T is erased, so a checked exception escapes without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static int decryptIntSite(int index, long ctx) {
        // Slot 0 caches the call site behind MAX_PAYLOAD_SIZE.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // CallSiteLinkage.site checks that the bootstrap returned a CallSite of the
                // requested type.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongType()), null);
            } catch (LinkageError error) {
                // Storing the error makes every later call rethrow the same LinkageError instead
                // of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)int signature, which the primitive arguments
            // and the int cast supply.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, ctx);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the (Lookup, String, MethodType)CallSite bootstrap.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(WrapperCommonCookieResponse.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted by failure into a matching LinkageError
                // before being stored.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] rt1 = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, rt1);
    }

    private static MethodType intLongType() {
        Class<?>[] rt0 = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(Integer.TYPE, rt0);
    }

    /**
     * Works like decryptIntSite but uses slot 2, so its site is linked and cached separately.
     */
    private static int byteArrayLength(int index, long ctx) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, ctx);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 3 caches the handle whose signature matches bootstrapIntTarget.
     */
    private static MethodHandle intTargetBootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3,
                        MethodHandles.lookup().findStatic(WrapperCommonCookieResponse.class, "", intTargetBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it.
     */
    private static final class CallSiteLinkage {
        /**
         * The slots are 0 and 2 for the two int call sites, 1 for the site bootstrap handle and 3
         * for the int-target bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Rethrows the stored error on every call, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args[2] is the requested MethodType. A non-CallSite result, or a target of another type,
         * is rejected; Errors pass through, and anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two parameters with Lookup first, then casts the bootstrap result to
         * the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns the cause if it is already a LinkageError. Otherwise the later instanceof checks
         * override the default IncompatibleClassChangeError, and the cause chain points at the
         * original failure.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        /**
         * Only the first value stored in a slot wins, so racing threads all return the same entry.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }
    }

    /**
     * This (Lookup, MutableCallSite, String, Object[])int shape is what bootstrapCallSite prepends
     * to and collects into.
     */
    private static MethodType intTargetBootstrapType() {
        Class<?>[] rt1 = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Integer.TYPE, rt1);
    }
}
