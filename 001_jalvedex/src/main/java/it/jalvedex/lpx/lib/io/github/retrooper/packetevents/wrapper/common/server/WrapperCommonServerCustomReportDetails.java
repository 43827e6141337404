/*
 * Holds a map of string keys to string values and moves it to and from a packet buffer. read fills
 * the map through readMap, with a length-limited string reader for keys and one for values; write
 * sends it back through writeMap with matching limits. copy, getDetails and setDetails all work on
 * that same map reference. Each length limit is not a literal: it is an int returned by a lazily
 * linked call site, whose target decodes a long from a static table with DES and caches the result
 * per index. The static block must finish before any read or write, because it fills that table
 * and then resolves the two static limits.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.common.server;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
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

/**
 * The self-bounded type T lets copy take the concrete subclass and call getDetails on it without a
 * cast.
 */
public abstract class WrapperCommonServerCustomReportDetails<T extends WrapperCommonServerCustomReportDetails<T>> extends PacketWrapper<T> {

    /**
     * Both limits are assigned in the static block only after every table block has been stored,
     * because resolving them reads valueCache and resolvedValues.
     */
    private static final int MAX_KEY_LENGTH;
    private static final int MAX_VALUE_LENGTH;

    /**
     * This stays null for an instance built from a PacketSendEvent until read runs; the other
     * constructor, setDetails and copy store the caller's map itself.
     */
    private Map<String, String> details;

    /**
     * Every mask in this class starts from this value XORed with a per-use constant, so changing
     * it changes every derived table index.
     */
    private static final long key = 16875377823075L;

    /**
     * This holds one packed long per decoded 8-byte block, in the order the blocks were read;
     * decryptInt indexes into it.
     */
    private static final long[] valueCache;

    /**
     * This runs parallel to valueCache, and a null slot means that int has not been decoded yet.
     */
    private static final Integer[] resolvedValues;

    /**
     * Maps a boxed thread id to an Object[3] of {Cipher, SecretKeyFactory, IvParameterSpec}, so
     * each thread reuses its own Cipher instead of building one per lookup.
     */
    private static final Map threadCiphers;

    static {
        try {
            threadCiphers = new HashMap<>(13);
            // derivedKey also serves as the base for the two limit masks passed to siteInt0 and
            // siteInt1 below.
            long derivedKey = key ^ 0x4c51d1de5786L;
            Cipher instance;
            // With NoPadding, DES/CBC needs input in multiples of 8 bytes, which is why the loop
            // below takes the encoded text in 8-character slices.
            Cipher cipher = instance = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The key bytes are split big-endian. Byte 0 is the top 8 bits, and for i = 1 the
            // value is shifted left 8 and then unsigned right 56, which leaves the second-highest
            // byte.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Opmode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // There are six slots, matching the six entries of resolvedValues.
            long[] values = new long[6];
            int valueIndex = 0;
            String encoded = "";
            int encodedLength = ""
                    .length();
            int offset = 0;
            blocks: while (true) {
                int start = offset;
                offset += 8;
                // ISO-8859-1 maps each char to exactly one byte, so an 8-character slice always
                // yields the 8 bytes packed below.
                byte[] block = encoded.substring(start, offset).getBytes("ISO-8859-1");
                long[] target = values;
                int slot = valueIndex;
                valueIndex++;
                // Packs the 8 bytes big-endian, with block[0] as the highest byte.
                long blockValue = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
                        | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                        | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
                // The starting state of -1 sends the first decrypted block to the default branch;
                // every later block in this inner loop goes through case 0.
                int state = -1;
                while (true) {
                    int previousState = state;
                    long pendingBlock = blockValue;
                    byte[] decrypted = instance.doFinal(new byte[]{});
                    // The decrypted bytes are unpacked with the same big-endian layout as the
                    // input block.
                    long decryptedValue = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48 | (decrypted[2] & 0xffL) << 40
                            | (decrypted[3] & 0xffL) << 32 | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16
                            | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;
                    switch (state) {
                        case 0:
                            target[slot] = decryptedValue;
                            // When the input is used up, the arrays are published and the limits
                            // resolved before leaving both loops. This order matters because
                            // siteInt0 and siteInt1 read the arrays.
                            if (offset >= encodedLength) {
                                valueCache = values;
                                resolvedValues = new Integer[6];
                                MAX_KEY_LENGTH = siteInt0(2234, derivedKey ^ 0xe65477d5c47bcf6L);
                                MAX_VALUE_LENGTH = siteInt1(14056, derivedKey ^ 0x68d265789a7d82a5L);
                                break blocks;
                            }
                            break;
                        default:
                            target[slot] = decryptedValue;
                            // If input remains, the outer loop restarts with the next slice. If
                            // not, the text, its length and the offset are reset, and control
                            // falls through to read the next block with state 0.
                            if (offset >= encodedLength) {
                                encoded = "";
                                encodedLength = "".length();
                                offset = 0;
                                break;
                            }
                            continue blocks;
                    }
                    // This reads the next slice inline and switches to state 0, so later blocks
                    // are stored and checked for the end of input in case 0.
                    int nextStart = offset;
                    offset += 8;
                    byte[] nextBlock = encoded.substring(nextStart, offset).getBytes("ISO-8859-1");
                    target = values;
                    slot = valueIndex;
                    valueIndex++;
                    blockValue = (nextBlock[0] & 0xffL) << 56 | (nextBlock[1] & 0xffL) << 48 | (nextBlock[2] & 0xffL) << 40
                            | (nextBlock[3] & 0xffL) << 32 | (nextBlock[4] & 0xffL) << 24 | (nextBlock[5] & 0xffL) << 16
                            | (nextBlock[6] & 0xffL) << 8 | nextBlock[7] & 0xffL;
                    state = 0;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked ones included, leave the static initializer
            // without being wrapped.
            throw rethrow(thrown);
        }
    }

    public WrapperCommonServerCustomReportDetails(PacketSendEvent event) {
        super(event);
    }

    /**
     * The given map is kept by reference, so later changes to it show up in write.
     */
    public WrapperCommonServerCustomReportDetails(PacketTypeCommon type, Map<String, String> details) {
        super(type);
        this.details = details;
    }

    @Override
    public void read() {
        // Each reader lambda rebuilds its mask from key and resolves its own call site; the
        // resulting int is passed to readString as the maximum string length.
        details = readMap(reader -> {
            long mask = key ^ 0x4016753aec5bL;
            return reader.readString(siteInt2(8148, 0xa714c62ee599047L ^ mask));
        }, reader -> {
            long mask = key ^ 0xfea43e9fd2aL;
            return reader.readString(siteInt3(12900, 0x7221cbe341222c87L ^ mask));
        });
    }

    @Override
    public void write() {
        // This mirrors read: the key and value writers use separate call sites, cells 5 and 6, for
        // their length limits.
        writeMap(details, (writer, string) -> {
            long mask = key ^ 0x30c114689420L;
            writer.writeString(string, siteInt4(17254, 0x7003e823f30c348bL ^ mask));
        }, (writer, string) -> {
            long mask = key ^ 0x7d983187361dL;
            writer.writeString(string, siteInt5(24771, 0x58ee3418030ab512L ^ mask));
        });
    }

    @Override
    public void copy(T wrapper) {
        // The other wrapper's map reference is taken, not copied, so both wrappers then share one
        // map.
        details = wrapper.getDetails();
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public void setDetails(Map<String, String> details) {
        this.details = details;
    }

    // Resolves an obfuscated int constant once and caches it by its index
    private static int decryptInt(int id, long mask) {
        // The index is id XORed with the low 15 bits of mask and a fixed constant, and it must
        // fall within 0..5 or the array access throws. For example, a mask of 0x18005 contributes
        // only 0x0005.
        int index = id ^ (int) (mask & 0x7fffL) ^ 0x6eab;
        if (resolvedValues[index] == null) {
            byte[] keyBytes = {};
            long encryptedValue = valueCache[index];
            byte[] input = {};
            // The boxed thread id is the key into threadCiphers.
            Long threadId = Thread.currentThread().getId();
            Object[] context = (Object[]) threadCiphers.get(threadId);
            byte[] decrypted;
            try {
                // The first lookup on a given thread builds that thread's cipher, factory and IV
                // and stores them for later calls.
                if (context == null) {
                    context = new Object[3];
                    context[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    context[1] = SecretKeyFactory.getInstance("DES");
                    context[2] = new IvParameterSpec(new byte[8]);
                    threadCiphers.put(threadId, context);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) context[1]).generateSecret(spec);
                Cipher cipher = (Cipher) context[0];
                // The cipher is re-initialized for decryption on every lookup, so the state of an
                // earlier call does not carry over.
                cipher.init(2, secretKey, (IvParameterSpec) context[2]);
                decrypted = cipher.doFinal(input);
            } catch (Exception exception) {
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/common/server/WrapperCommonServerCustomReportDetails", exception);
            }
            // Only bytes 4 to 7 of the decrypted block form the int, read big-endian; the upper
            // four bytes are dropped.
            int result = (decrypted[4] & 0xff) << 24 | (decrypted[5] & 0xff) << 16 | (decrypted[6] & 0xff) << 8 | decrypted[7] & 0xff;
            resolvedValues[index] = result;
        }
        // Once a slot is filled, repeat calls with the same index return it without touching the
        // cipher.
        return resolvedValues[index];
    }

    /**
     * objArr holds the boxed (Integer id, Long mask) from the first call. After decoding, the site
     * is relinked to a constant handle that ignores both arguments, so later invocations return
     * the value directly.
     */
    private static int bootstrapDecryptInt(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, Object[] objArr) {
        int value = decryptInt(((Integer) objArr[0]).intValue(), ((Long) objArr[1]).longValue());
        mutableCallSite.setTarget(
                MethodHandles.dropArguments(
                        MethodHandles.constant(int.class, Integer.valueOf(value)),
                        0, int.class, long.class
                ));
        return value;
    }

    /**
     * Builds a MutableCallSite of the requested type whose first target is siteHandle1 with
     * lookup, site and name pre-bound. The first invocation therefore runs the decoding path,
     * which then replaces the target.
     */
    private static CallSite bootstrapDecrypt(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle target = siteHandle1();
            // asCollector packs the trailing call arguments into one Object[]; for the (int,long)
            // call type that is an Object[2].
            target = target.asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, caller, site, name);
            // explicitCastArguments boxes int to Integer and long to Long, which is what the casts
            // in bootstrapDecryptInt rely on.
            target = MethodHandles.explicitCastArguments(target, type);

            site.setTarget(target);
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder()
                    .append("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/common/server/WrapperCommonServerCustomReportDetails")
                    .append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * The unchecked cast to E hides the checked type of the throwable. The declared
     * RuntimeException return lets callers write "throw rethrow(...)" so the compiler sees the
     * path end.
     */
    private static <E extends Throwable> RuntimeException rethrow(Throwable cause) throws E {
        throw (E) cause;
    }

    /**
     * Cell 0 caches the CallSite that the bootstrap handle builds for the (int,long)int type. If
     * linking fails, the LinkageError is cached instead, and every later call rethrows it.
     * invokeExact needs the exact (int,long)int signature.
     */
    private static int siteInt0(int i, long j) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle. Reflective failures are turned into the matching
     * LinkageError so they can be cached like linkage errors.
     */
    private static MethodHandle siteHandle0() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(WrapperCommonServerCustomReportDetails.class, "", siteType0()),
                        null);
            } catch (ReflectiveOperationException e) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * This is the bootstrap shape (Lookup, String, MethodType) returning CallSite, which is the
     * signature of bootstrapDecrypt.
     */
    private static MethodType siteType0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * This (int,long)int call type is shared by all six siteInt methods.
     */
    private static MethodType siteType1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * This works like siteInt0 but uses cell 2, and it resolves MAX_VALUE_LENGTH in the static
     * block.
     */
    private static int siteInt1(int i, long j) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 3 serves the key limit in read.
     */
    private static int siteInt2(int i, long j) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 4 serves the value limit in read.
     */
    private static int siteInt3(int i, long j) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 5 serves the key limit in write.
     */
    private static int siteInt4(int i, long j) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 6 serves the value limit in write.
     */
    private static int siteInt5(int i, long j) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 7 caches the handle whose type comes from siteType2, which is the first target
     * installed by bootstrapDecrypt.
     */
    private static MethodHandle siteHandle1() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7,
                        MethodHandles.lookup().findStatic(WrapperCommonServerCustomReportDetails.class, "", siteType2()),
                        null);
            } catch (ReflectiveOperationException e2) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, CallSiteLinkage.failure(e2));
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * These parameters match bootstrapDecryptInt: lookup, mutable site, name and the collected
     * arguments.
     */
    private static MethodType siteType2() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    // Lazily linked call site or method handle, stored once per cell
    private static final class CallSiteLinkage {
        /**
         * There are eight cells: 0 and 2 to 6 hold call sites, and 1 and 7 hold method handles.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * With compareAndSet the first stored entry wins. A thread that loses the race gets the
         * entry already stored, not the one it built.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link rethrows the same stored error object on each access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap, then checks that the result is a CallSite whose target type
         * equals arguments[2], the requested MethodType. Non-Error throwables are wrapped in
         * BootstrapMethodError.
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
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. Its result is then
         * passed through an identity handle for the class in arguments[2], which checks the result
         * against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns the cause itself if it is already a LinkageError. Otherwise it maps the
         * exception type to the matching error, with IncompatibleClassChangeError as the default
         * when no later check matches.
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
            // The cause is the underlying cause when one exists, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * This is the same unchecked-cast approach as rethrow; it lets the siteInt methods pass on
         * any Throwable from invokeExact unchanged.
         */
        static <E extends Throwable> RuntimeException pass(Throwable thrown) throws E {
            throw (E) thrown;
        }
    }
}
