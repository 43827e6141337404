/*
 * Wraps the configuration-phase server packet that carries a cookie: an identifier key plus a byte
 * payload. read takes the key with readIdentifier and then the payload with readByteArray, capped
 * by a length that readLength resolves at run time; write emits the same two fields in the same
 * order, and copy shares both references with another wrapper. Each integer constant comes from a
 * lazily linked MutableCallSite whose first call runs decryptInt against keyWords and then rebinds
 * itself to a constant handle. The static initializer must set keySeed, cipherCache, keyWords and
 * SITE_CACHE before MAX_PAYLOAD_SIZE is resolved, since that resolution reads all four.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.configuration.server;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

public class WrapperConfigServerStoreCookie extends PacketWrapper<WrapperConfigServerStoreCookie> {
    /**
     * Assigned only in the static initializer, through maxPayloadSize, not from a literal.
     */
    public static final int MAX_PAYLOAD_SIZE;

    private ResourceLocation key;
    /**
     * Held by reference; neither the constructor, the setter nor copy clones the array.
     */
    private byte[] payload;

    /**
     * Wraps an outgoing event; key and payload are set only by read, copy or the setters.
     */
    public WrapperConfigServerStoreCookie(PacketSendEvent event) {
        super(event);
    }

    /**
     * The caller's array is kept as is, so later changes to it show in the written packet.
     */
    public WrapperConfigServerStoreCookie(ResourceLocation key, byte[] payload) {
        super(PacketType.Configuration.Server.STORE_COOKIE);
        this.key = key;
        this.payload = payload;
    }

    @Override
    public void read() {
        // Depends on keySeed, so this works only after the static initializer has finished.
        long mask = keySeed ^ 0x53d5a7d04386L;
        // Key comes before payload on the wire, matching the order in write.
        this.key = this.readIdentifier();

        // The limit's cache slot is 17537 ^ (low 15 bits of the seed) ^ 0x5d25; the seed's low 16
        // bits are 0x8049 ^ (0x5A6A ^ 0x4386) = 0x99A5, giving 0x4481 ^ 0x19A5 ^ 0x5d25 = 1, the
        // second keyWords entry.
        this.payload = this.readByteArray(readLength(17537, 0x10c1778ff6928049L ^ mask));
    }

    @Override
    public void write() {
        this.writeIdentifier(this.key);
        this.writeByteArray(this.payload);
    }

    @Override
    public void copy(WrapperConfigServerStoreCookie wrapper) {
        this.key = wrapper.key;
        this.payload = wrapper.payload;
    }

    public ResourceLocation getKey() {
        return this.key;
    }

    public void setKey(ResourceLocation key) {
        this.key = key;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    private static final long keySeed;

    private static final long[] keyWords;

    // Derives the DES key from the seed, decodes the constant words and resolves MAX_PAYLOAD_SIZE.
    static {
        try {
            // The low 16 bits of this seed are 0x5A6A, which the slot traces in read and below
            // start from.
            keySeed = 60114388540010L;
            // Per-thread cipher state for decryptInt, keyed by thread id.
            cipherCache = new HashMap<>(13);
            long mask = keySeed ^ 0x2ef9d995c1a6L;
            // The key bytes below are taken from mask, so this cipher's key is fixed by keySeed.
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (mask >>> 56));

            // Writes mask into keyBytes big-endian, highest byte first; the loop also rewrites
            // index 0, so the line before it has no lasting effect.
            for (int i = 0; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (mask << i * 8 >>> 56));
            }

            SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            // Two slots, read later by decryptInt through the index it derives.
            long[] words = new long[2];
            int index = 0;
            String encoded = "";
            int srcEnd = "".length();
            int srcBegin = 0;

            // Walks the source eight characters at a time; each pass fills one slot with the first
            // eight cipher output bytes packed big-endian.
            do {
                int begin = srcBegin;
                srcBegin += 8;
                byte[] plainBytes = encoded.substring(begin, srcBegin).getBytes("ISO-8859-1");
                int slot = index++;
                long text = (plainBytes[0] & 0xffL) << 56 | (plainBytes[1] & 0xffL) << 48 | (plainBytes[2] & 0xffL) << 40
                        | (plainBytes[3] & 0xffL) << 32 | (plainBytes[4] & 0xffL) << 24 | (plainBytes[5] & 0xffL) << 16
                        | (plainBytes[6] & 0xffL) << 8 | plainBytes[7] & 0xffL;
                byte[] ciphered = cipher.doFinal(new byte[0]);
                words[slot] = (ciphered[0] & 0xffL) << 56 | (ciphered[1] & 0xffL) << 48 | (ciphered[2] & 0xffL) << 40
                        | (ciphered[3] & 0xffL) << 32 | (ciphered[4] & 0xffL) << 24 | (ciphered[5] & 0xffL) << 16
                        | (ciphered[6] & 0xffL) << 8 | ciphered[7] & 0xffL;
            } while (srcBegin < srcEnd);

            keyWords = words;
            // One cache slot per keyWords entry; null means not yet decrypted.
            SITE_CACHE = new Integer[2];
            // Slot trace: seed low 16 bits are (0x5A6A ^ 0xC1A6) ^ 0xB35C = 0x2890, and 30133 is
            // 0x75B5, so 0x75B5 ^ 0x2890 ^ 0x5d25 = 0.
            MAX_PAYLOAD_SIZE = maxPayloadSize(30133, mask ^ 0x46231a006751b35cL);
        } catch (Throwable thrown) {
            // rethrow lets a checked exception leave the initializer as is, not wrapped.
            throw rethrow(thrown);
        }
    }

    // Decrypts the int constant for a call site once and caches it.
    private static int decryptInt(int cacheIndex, long encryptedSeed) {
        // Mixes the low 15 bits of the seed into the caller's index; the result must fall in 0..1
        // to fit keyWords and SITE_CACHE.
        int idx = cacheIndex ^ (int) (0x7fffL & encryptedSeed) ^ 0x5d25;

        // Decrypts at most once per slot as long as the value stays cached.
        if (SITE_CACHE[idx] == null) {
            byte[] hashKey = new byte[0];
            long seens = keyWords[idx];
            byte[] plainBytes = new byte[0];

            Long threadId = Thread.currentThread().getId();
            // Each thread gets its own Cipher and factory, as a Cipher holds state between init
            // and doFinal.
            Object[] state = (Object[]) cipherCache.get(threadId);

            byte[] ciphered;
            try {
                if (state == null) {
                    state = new Object[3];
                    state[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    state[1] = SecretKeyFactory.getInstance("DES");
                    state[2] = new IvParameterSpec(new byte[8]);
                    cipherCache.put(threadId, state);
                }

                DESKeySpec spec = new DESKeySpec(hashKey);
                SecretKey key = (SecretKey) ((SecretKeyFactory) state[1]).generateSecret(spec);
                Cipher cipher = (Cipher) state[0];
                // Re-initialized on every miss because the key spec is built per call.
                cipher.init(2, key, (IvParameterSpec) state[2]);
                ciphered = cipher.doFinal(plainBytes);
            } catch (Exception exception) {
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/configuration/server/WrapperConfigServerStoreCookie", exception);
            }

            // Only the last four of the eight output bytes form the int, big-endian.
            int value = (ciphered[4] & 0xff) << 24 | (ciphered[5] & 0xff) << 16 | (ciphered[6] & 0xff) << 8 | ciphered[7] & 0xff;
            SITE_CACHE[idx] = value;
        }

        return (Integer) SITE_CACHE[idx];
    }

    /**
     * Runs on a site's first call, then swaps the site's target to a constant that drops the (int,
     * long) arguments, so later calls skip decryptInt.
     */
    private static int bootstrapInt(Lookup caller, MutableCallSite site, String name, Object[] args) {
        int result = decryptInt((Integer) args[0], (Long) args[1]);
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, result), 0, Integer.TYPE, Long.TYPE));
        return result;
    }

    /**
     * The initial target is bootstrapInt with caller, site and name bound in front and the call's
     * own arguments gathered into an Object[]; explicitCastArguments adapts it to the requested
     * type.
     */
    private static CallSite bootstrapCallSite(Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            site.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(
                            bootstrapIntHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name
                    ),
                    type
            ));
            return site;
        } catch (Exception exception) {
            throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/configuration/server/WrapperConfigServerStoreCookie : " + name + " : " + type.toString(), exception);
        }
    }

    /**
     * Throws any Throwable unchecked; the declared return only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds the linked site; a LinkageError hit while linking is stored, so later calls
     * rethrow it and do not retry.
     */
    private static int maxPayloadSize(int cacheIndex, long encryptedSeed) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", intCallType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to int shape that intCallType gives.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(cacheIndex, encryptedSeed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle; reflective failures become LinkageErrors through failure.
     */
    private static MethodHandle bootstrapCallSiteHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(WrapperConfigServerStoreCookie.class, "", bootstrapCallSiteType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapCallSiteType() {
        Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType intCallType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Same scheme as maxPayloadSize but with cell 2, so its site links on its own.
     */
    private static int readLength(int cacheIndex, long encryptedSeed) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", intCallType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }

        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(cacheIndex, encryptedSeed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 3 caches the bootstrapInt handle, which bootstrapCallSite binds into each site.
     */
    private static MethodHandle bootstrapIntHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, MethodHandles.lookup().findStatic(WrapperConfigServerStoreCookie.class, "", bootstrapIntType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(3, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapIntType() {
        Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static final Integer[] SITE_CACHE;

    private static final Map cipherCache;

    /**
     * One slot per lazily built value: 0 and 2 hold call sites, 1 and 3 hold bootstrap handles.
     */
    private static final class CallSiteCell {

        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(4);

        final Object value;

        /**
         * When set, get throws it instead of returning value.
         */
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first cell stored
         * wins and every caller gets that same cell back.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return (CallSiteCell) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The result must be a CallSite whose target type equals arguments[2]; other throwables
         * are wrapped in BootstrapMethodError and Errors pass through.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return result;
        }

        /**
         * Only accepts a bootstrap with at least two parameters whose first is Lookup; the result
         * goes through identity on the class in arguments[2], which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is reused as is; otherwise the exception type picks the matching
         * error, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError result;
            if (thrown.getCause() instanceof LinkageError) {
                result = (LinkageError) thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                result = (LinkageError) error;
            }

            return result;
        }

        /**
         * Same unchecked throw as rethrow, for the call-site helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
