/*
 * Stores cell values in a flat byte array addressed by (x, y, z), where y is shifted by a resolved
 * amount and OR'd with z shifted by 4 and with x. The shift and the read mask come from resolver
 * methods, each of which links its own MutableCallSite once and then calls that site's target. On
 * its first call, a target computes an int by DES-decrypting an entry of a static long table,
 * caches it, and swaps itself for a constant handle. BootstrapCache keeps each linked handle, site
 * or linkage error in an atomic slot, so the first stored result is the one every later caller
 * sees.
 */
package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BlockArray {

    /**
     * The constructor that takes an array stores that same reference, and getData returns it, so
     * callers share this storage.
     */
    private final byte[] data;
    /**
     * Each accessor XORs this value with its own constant to form the key argument it passes to a
     * resolver.
     */
    private static final long seed;
    /**
     * Holds one long per cache slot; computeValue reads keys[index] when the slot with that index
     * is still empty.
     */
    private static final long[] keys;
    /**
     * Has the same indexes as keys; a null entry means the value has not been computed yet.
     */
    private static final Integer[] cache;
    /**
     * Maps a thread id to an Object[3] holding a Cipher, a SecretKeyFactory and an
     * IvParameterSpec.
     */
    private static final Map threadCiphers;

    static {
        try {
            seed = 130002249465533L;
            threadCiphers = new HashMap<>(13);
            long keyValue = seed ^ 0x2dd5f1f43e2eL;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the key big-endian into 8 bytes: byte i is taken by shifting left by i*8 and
            // then unsigned-right by 56, so i = 1 keeps bits 55..48.
            keyBytes[0] = (byte) (int) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyValue << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; with NoPadding, the input length must be a multiple
            // of the 8-byte block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            long[] decoded = new long[3];
            int index = 0;
            String encoded = "";
            int length = "".length();
            int offset = 0;
            do {
                int start = offset;
                offset += 8;
                // ISO-8859-1 maps each char to exactly one byte, so each 8-char chunk gives 8
                // bytes.
                byte[] bytes = encoded.substring(start, offset).getBytes("ISO-8859-1");
                int slot = index++;
                // Packs the 8 bytes big-endian; the 0xff masks stop sign extension, which would
                // otherwise turn byte -1 into all ones above bit 7.
                long block = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                byte[] plain = cipher.doFinal(new byte[]{});
                decoded[slot] = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                        | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                        | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
            } while (offset < length);
            keys = decoded;
            cache = new Integer[3];
        } catch (Throwable thrown) {
            // Passes the original throwable on unchanged, so a checked exception from cipher setup
            // surfaces as-is from class initialisation.
            throw rethrow(thrown);
        }
    }

    public BlockArray(int size) {
        data = new byte[size];
    }

    public BlockArray(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * x and z must each lie in 0..15 for the OR to keep them apart: x uses bits 0..3 and z uses
     * bits 4..7. With shift s, x=3, y=1 and z=2, the index is (1<<s)|32|3.
     */
    public int get(int x, int y, int z) {
        long mask = seed ^ 0x1c1ee2ad8a6L;
        // packs the coordinates into a single array index
        return data[y << resolveFirst(31984, 0x4b0b8716132b9dfaL ^ mask) | z << 4 | x]
                & resolveSecond(28732, 0x605190e17c3c1137L ^ mask);
    }

    /**
     * The byte cast keeps only the low 8 bits, so a value of 300 is stored as 44.
     */
    public void set(int x, int y, int z, int value) {
        long mask = seed ^ 0x50c9c674771aL;
        data[y << resolveThird(22728, 0x19c420aeeeb2967cL ^ mask) | z << 4 | x] = (byte) value;
    }

    public void fill(int value) {
        Arrays.fill(data, (byte) value);
    }

    /**
     * The table slot is id XOR the low 15 bits of key XOR 0x711, and the result must fall within
     * the three slots of keys and cache.
     */
    private static int computeValue(int id, long key) {
        int index = id ^ (int) (key & 0x7fffL) ^ 0x711;
        if (cache[index] == null) {
            byte[] keyBytes = {};
            long encoded = keys[index];
            byte[] input = {};
            // Each thread reuses its own cipher objects, because a Cipher instance keeps mutable
            // state between init and doFinal.
            Long threadId = Thread.currentThread().getId();
            Object[] ciphers = (Object[]) threadCiphers.get(threadId);
            byte[] output;
            try {
                // one cipher set is kept per thread
                if (ciphers == null) {
                    ciphers = new Object[3];
                    ciphers[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    ciphers[1] = SecretKeyFactory.getInstance("DES");
                    ciphers[2] = new IvParameterSpec(new byte[8]);
                    threadCiphers.put(threadId, ciphers);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
                Cipher cipher = (Cipher) ciphers[0];
                // The cipher is re-initialised on every call because each call builds its key spec
                // anew.
                cipher.init(2, secretKey, (IvParameterSpec) ciphers[2]);
                output = cipher.doFinal(input);
            } catch (Exception e) {
                // Wraps any checked cryptography exception so the method can return a plain int.
                throw new RuntimeException("", e);
            }
            // Only bytes 4..7 of the decrypted block are used, packed big-endian into the int.
            int value = (output[4] & 0xff) << 24 | (output[5] & 0xff) << 16 | (output[6] & 0xff) << 8
                    | output[7] & 0xff;
            cache[index] = value;
        }
        return cache[index];
    }

    /**
     * args holds the collected call arguments: args[0] is the boxed id and args[1] the boxed key.
     */
    private static int bootstrapTarget(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        int value = computeValue(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // later calls return the computed value directly
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0,
                int.class, long.class));
        return value;
    }

    /**
     * The target handle gets lookup, site and name bound at position 0, and its remaining
     * arguments are collected into an Object[] sized to the call type. explicitCastArguments then
     * adapts the boxed int return and the parameters to the requested type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolveTargetHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * The unchecked generic cast lets a checked throwable pass without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this resolver's call site. A LinkageError during linking is stored, so every
     * later call throws that same error through get(). invokeExact needs the exact (int, long)int
     * type that computeType builds.
     */
    private static int resolveFirst(int id, long key) {
        BootstrapCache linked = BootstrapCache.cells.get(0);
        if (linked == null) {
            try {
                linked = BootstrapCache.keep(0,
                        BootstrapCache.site(resolveBootstrap(), MethodHandles.lookup(), "", computeType()), null);
            } catch (LinkageError error) {
                linked = BootstrapCache.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw BootstrapCache.pass(thrown);
        }
    }

    private static MethodHandle resolveBootstrap() {
        // Cell 1 holds the bootstrap handle shared by all three resolvers; reflective failures are
        // converted into linkage errors before they are stored.
        BootstrapCache linked = BootstrapCache.cells.get(1);
        if (linked == null) {
            try {
                linked = BootstrapCache.keep(1,
                        MethodHandles.lookup().findStatic(BlockArray.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = BootstrapCache.keep(1, null, BootstrapCache.failure(error));
            } catch (LinkageError error) {
                linked = BootstrapCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType computeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Works like resolveFirst but uses cell 2, so the mask in get has its own call site and cached
     * constant.
     */
    private static int resolveSecond(int id, long key) {
        BootstrapCache linked = BootstrapCache.cells.get(2);
        if (linked == null) {
            try {
                linked = BootstrapCache.keep(2,
                        BootstrapCache.site(resolveBootstrap(), MethodHandles.lookup(), "", computeType()), null);
            } catch (LinkageError error) {
                linked = BootstrapCache.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw BootstrapCache.pass(thrown);
        }
    }

    /**
     * Uses cell 3, which gives set a call site separate from the one get uses for its shift.
     */
    private static int resolveThird(int id, long key) {
        BootstrapCache linked = BootstrapCache.cells.get(3);
        if (linked == null) {
            try {
                linked = BootstrapCache.keep(3,
                        BootstrapCache.site(resolveBootstrap(), MethodHandles.lookup(), "", computeType()), null);
            } catch (LinkageError error) {
                linked = BootstrapCache.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw BootstrapCache.pass(thrown);
        }
    }

    private static MethodHandle resolveTargetHandle() {
        // Cell 4 caches the handle whose type targetType describes, matching bootstrapTarget's
        // parameter list.
        BootstrapCache linked = BootstrapCache.cells.get(4);
        if (linked == null) {
            try {
                linked = BootstrapCache.keep(4,
                        MethodHandles.lookup().findStatic(BlockArray.class, "", targetType()), null);
            } catch (ReflectiveOperationException error) {
                linked = BootstrapCache.keep(4, null, BootstrapCache.failure(error));
            } catch (LinkageError error) {
                linked = BootstrapCache.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType targetType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    private static final class BootstrapCache {
        /**
         * Slots 0, 2 and 3 hold call sites, slot 1 the bootstrap handle and slot 4 the target
         * handle.
         */
        static final AtomicReferenceArray<BootstrapCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        BootstrapCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores into the cell only if it is still empty and then returns whatever the cell holds,
         * so a thread that loses a race uses the winner's entry.
         */
        static BootstrapCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new BootstrapCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the result is a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through; any other throwable is wrapped in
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap handle with fewer than two parameters or one whose first
                // parameter is not a Lookup; identity on arguments[2] then casts the result to
                // that class.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Later checks override earlier ones, so the most specific matching error type wins.
            // For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError
            // whose cause is that exception.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
