package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk.impl.v1_8;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk.NibbleArray3d;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk.ShortArray3d;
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
 * Holds one chunk section as three arrays (block ids, block light, and optional sky light); the
 * static helpers below supply the array sizes used by the boolean constructor and keep a
 * class-wide state counter.
 */
public class Chunk_v1_8 implements BaseChunk {
    /**
     * Block id storage that getBlockId and set read and write and that isEmpty scans.
     */
    private ShortArray3d blocks;
    private NibbleArray3d blocklight;
    /**
     * Stays null when the chunk is built with hasSkylight false, so callers of getSkyLight must
     * handle null.
     */
    private NibbleArray3d skylight;
    /**
     * Shared by every instance: isEmpty reads and may increment it, and getMarker maps it to 64 or
     * 0.
     */
    private static int state;
    /**
     * XORed into the DES key below and into every salt the constructor passes to the size helpers.
     */
    private final static long key2;
    /**
     * Filled by the static initializer; decryptValue reads one entry per index.
     */
    private final static long[] keys2;
    /**
     * One slot per keys2 entry; a null slot means that value has not been computed yet, and after
     * the first lookup it is served from here.
     */
    private final static Integer[] cache2;
    /**
     * Maps a thread id to a three-element array of cipher, key factory and IV, so each thread
     * builds these objects once and reuses them.
     */
    private final static Map threadCiphers;

    static {
        // Any throwable, checked or not, leaves the initializer through rethrow without being
        // wrapped.
        try {
            key2 = 46394545175418L;
            threadCiphers = new HashMap<>(13);
            // Starts the shared counter at zero, so getMarker returns 64 until isEmpty increments
            // it.
            setState(0);
            long desKey = key2 ^ 0x3842a347d3fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The 64-bit key is split big-endian into eight bytes; for i = 1 the left shift by 8
            // followed by the unsigned shift by 56 keeps the second-highest byte.
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Two slots, matching the two-entry cache2 array created after the loop.
            long[] values = new long[2];
            int index = 0;
            String encoded = "";
            int length = "".length();
            int offset = 0;
            // Each pass takes the next eight characters; ISO-8859-1 turns each character into
            // exactly one byte.
            do {
                int start = offset;
                offset += 8;
                byte[] bytes = encoded.substring(start, offset).getBytes("ISO-8859-1");
                int slot = index++;
                long block = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                byte[] decrypted = cipher.doFinal(new byte[]{});
                // The eight output bytes are packed big-endian into one long, with byte 0 as the
                // most significant.
                values[slot] = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48 | (decrypted[2] & 0xffL) << 40
                        | (decrypted[3] & 0xffL) << 32 | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16
                        | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;
            } while (offset < length);
            // The tables are assigned only after the loop, so they are never set to partly filled
            // arrays.
            keys2 = values;
            cache2 = new Integer[2];
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Block light and sky light are sized by the same id and salt, so both nibble arrays get equal
     * lengths; the block array uses its own pair.
     */
    public Chunk_v1_8(boolean hasSkylight) {
        this(new ShortArray3d(blocksSize(22408, 0x5ba99d1cd9b4c4d0L ^ key2 ^ 0x787b08b95a32L)),
                new NibbleArray3d(blockLightSize(25435, 0x5d3ddda7626f002L ^ key2 ^ 0x787b08b95a32L)),
                hasSkylight ? new NibbleArray3d(skyLightSize(25435, 0x5d3ddda7626f002L ^ key2 ^ 0x787b08b95a32L)) : null);
        // getMarker returns 0 only once state is non-zero, so this call runs only after isEmpty
        // has incremented the counter.
        if (getMarker() == 0) {
            PacketWrapper.JJ(new String[1]);
        }
    }

    /**
     * Stores the given references as they are, with no null checks, so skylight may be null.
     */
    public Chunk_v1_8(ShortArray3d blocks, NibbleArray3d blocklight, NibbleArray3d skylight) {
        this.blocks = blocks;
        this.blocklight = blocklight;
        this.skylight = skylight;
    }

    public ShortArray3d getBlocks() {
        return blocks;
    }

    public NibbleArray3d getBlockLight() {
        return blocklight;
    }

    public NibbleArray3d getSkyLight() {
        return skylight;
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        return blocks.get(x, y, z);
    }

    @Override
    public void set(int x, int y, int z, int type) {
        blocks.set(x, y, z, type);
    }

    /**
     * While state is zero, the scan returns false at the first non-zero id; an all-zero or empty
     * array falls through and returns true.
     */
    @Override
    public boolean isEmpty() {
        short[] data = blocks.getData();
        // State is read once before the loop, so a change made by another thread during the scan
        // does not affect this call.
        int current = getState();
        for (short blockID : data) {
            // a non-zero state skips the scan
            if (current != 0) break;
            if (blockID != 0) return false;
        }
        // Runs only when the loop did not return early; it increments the counter when
        // PacketWrapper.TY() returns null, and after that every later scan stops at its first
        // element.
        if (PacketWrapper.TY() == null) {
            current++;
            setState(current);
        }
        return true;
    }

    /**
     * Plain static write with no synchronization, seen by all instances.
     */
    public static void setState(int newState) {
        state = newState;
    }

    public static int getState() {
        return state;
    }

    /**
     * For example, it returns 64 after setState(0) and 0 after isEmpty has incremented state once.
     */
    public static int getMarker() {
        return (getState() == 0) ? 64 : 0;
    }

    /**
     * Returns its argument unchanged so callers can write it as the operand of a throw.
     */
    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

    // decodes and caches an int constant from the encrypted key table
    private static int decryptValue(int id, long salt) {
        // The result must be 0 or 1 because both tables have two entries; any other id and salt
        // pair throws ArrayIndexOutOfBoundsException.
        int index = id ^ (int) (salt & 0x7fffL) ^ 0x3210;
        if (cache2[index] == null) {
            byte[] keyBytes = {};
            long value = keys2[index];
            byte[] input = {};
            // The first call on a thread creates and stores its cipher trio; later calls on that
            // thread reuse it.
            Long threadId = Thread.currentThread().getId();
            Object[] ciphers = (Object[]) threadCiphers.get(threadId);
            byte[] output;
            try {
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
                cipher.init(2, secretKey, (IvParameterSpec) ciphers[2]);
                output = cipher.doFinal(input);
            } catch (Exception e) {
                throw passThrough(new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/world/chunk/impl/v1_8/Chunk_v1_8", e));
            }
            // Only the last four output bytes form the int, read big-endian; the first four are
            // ignored.
            int result = (output[4] & 0xff) << 24 | (output[5] & 0xff) << 16 | (output[6] & 0xff) << 8 | output[7] & 0xff;
            cache2[index] = result;
        }
        return cache2[index];
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked throwable escapes
     * undeclared; the declared return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // resolves the constant once and binds it into the call site
    private static int resolveConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        // args holds the site arguments collected by bootstrap: the int id first, then the long
        // salt.
        int value = decryptValue(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // Replaces the target with a constant that ignores its (int, long) arguments, so later
        // calls through this site skip decryptValue.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class,
                long.class));
        return value;
    }

    /**
     * The first target is resolverHandle with lookup, site and name bound in front and every site
     * argument collected into an Object[]; explicitCastArguments adapts that handle to the
     * requested type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolverHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/world/chunk/impl/v1_8/Chunk_v1_8"
                    + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Cell 0 caches this helper's call site; a LinkageError from linking is stored too, so every
     * later call rethrows that same error from get().
     */
    private static int blocksSize(int id, long salt) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact (int, long)int type, which siteType supplies when the
            // site is linked.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle; reflective failures are converted into a LinkageError
     * and stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Chunk_v1_8.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrap's (Lookup, String, MethodType) parameters and its CallSite return type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The (int, long)int type shared by all three size helpers and by the constant target set in
     * resolveConstant.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same linking steps as blocksSize, but in cell 2, so this helper gets its own call site and
     * constant.
     */
    private static int blockLightSize(int id, long salt) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking steps as blocksSize, using cell 3.
     */
    private static int skyLightSize(int id, long salt) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches the resolver handle in cell 4, with the same failure handling as bootstrapHandle.
     */
    private static MethodHandle resolverHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(Chunk_v1_8.class, "", resolverType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches resolveConstant's parameter list and its int return.
     */
    private static MethodType resolverType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Each of the five cells holds either a resolved value or the LinkageError raised while
     * resolving it.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first result stored for a cell stay, so racing threads all
         * get that same Linkage back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every access instead of being resolved again.
         */
        Object get() {
            if (error == null)
                return value;
            throw error;
        }

        /**
         * arguments[2] is the requested MethodType; a call site whose target type differs is
         * rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                CallSite callSite = (CallSite) made;
                if (!callSite.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, Lookup first; the identity handle of
         * arguments[2] converts the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise each reflective exception type gets
         * its matching error, IncompatibleClassChangeError is the default, and the original cause
         * is kept.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return ((LinkageError) thrown.getCause());
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return error;
        }

        /**
         * Same unchecked rethrow as the outer class's rethrow, used by the size helpers.
         */
        static <X extends Throwable> RuntimeException pass(Throwable thrown) throws X { throw (X) thrown; }
    }
}
