/*
 * Converts chunk section data between a flat byte array and ChunkSection objects: read splits
 * incoming bytes into sections by walking the set bits of a section mask once per data kind, and
 * chunksToData does the reverse, sizing an output array in a first pass and then filling it kind
 * by kind. Loop bounds and the section array length come from int constants resolved lazily
 * through MutableCallSite objects: the first call bootstraps a site, computes the constant with a
 * DES decryption, and relinks the site to return it directly. Linkage stores each linked handle,
 * site or linkage error in a fixed cell so later calls reuse the first stored result.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk.NibbleArray3d;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.stream.NetStreamInput;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChunkCodec implements ChunkReader {
    /**
     * Mixed by XOR with literals to form the keys used by the static block and by each method that
     * resolves constants.
     */
    private static final long seed;
    /**
     * Longs produced by the static block, one per 8-byte block of the encoded string, indexed by
     * the same slots as constantCache.
     */
    private static final long[] encryptedConstants;
    /**
     * Lazily filled results of decryptConstant; a null slot means that constant has not been
     * computed yet.
     */
    private static final Integer[] constantCache;
    /**
     * Per-thread cipher, key factory and IV, keyed by thread id, so each thread initialises its
     * own Cipher instead of sharing one between threads.
     */
    private static final Map threadCiphers;

    static {
        try {
            seed = 33424911556128L;
            threadCiphers = new HashMap<>(13);
            // Derives the 64-bit DES key material from the seed, taken most significant byte
            // first.
            long keySeed = seed ^ 0x49e2522d49a3L;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keySeed >>> 56);
            // Byte i holds bits 63-8i down to 56-8i: the left shift by 8i moves that byte to the
            // top, and the unsigned right shift by 56 brings it down to the low 8 bits.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keySeed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            long[] values = new long[3];
            int index = 0;
            String encoded = "";
            int length = ""
                    .length();
            int offset = 0;
            // Each iteration consumes 8 characters, read as ISO-8859-1 so each char maps to
            // exactly one byte, and fills one slot of values; the do-while runs its body at least
            // once.
            do {
                int start = offset;
                offset += 8;
                byte[] bytes = encoded.substring(start, offset).getBytes("ISO-8859-1");
                int slot = index++;
                // Packs the eight bytes big-endian into a long; masking with 0xffL keeps the sign
                // of negative bytes out of the higher bits.
                long block = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                byte[] decrypted = cipher.doFinal(new byte[]{});
                // Same big-endian packing applied to the decrypted block.
                values[slot] = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48 | (decrypted[2] & 0xffL) << 40
                        | (decrypted[3] & 0xffL) << 32 | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16
                        | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;
            } while (offset < length);
            encryptedConstants = values;
            constantCache = new Integer[3];
        } catch (Throwable thrown) {
            // Rethrows the failure unchanged, checked crypto exceptions included; the JVM then
            // reports class initialisation failure with it as the cause.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public BaseChunk[] read(ChunkSource source, BitSet sz, BitSet ez, boolean skylight, boolean generate, boolean dim, int datapoints, byte[] data, NetStreamInput context) {
        // Key paired with this method's constant ids; each lookup XORs it with a second literal.
        long key = seed ^ 0x5e5c853e34beL;
        // Length resolved through call-site cell 0; sections whose bit in sz is clear stay null.
        ChunkSection[] chunks = new ChunkSection[sectionArrayLength(2274, 0x24e877c2e4a50dddL ^ key)];
        int pos = 0;
        int expected = 0;
        boolean sky = false;
        // pass 0 sums the expected size, passes 1-4 copy blocks, metadata, block light and sky light
        for (int pass = 0; pass < 5; pass++) {
            // Upper bound of the section index comes from cell 2; pass 0 finishes for every
            // section before pass 1 starts, and pass 1 creates chunks[i] before passes 2 to 4 read
            // it.
            for (int i = 0; i < sectionLimit(12012, 0x4a08e6aaf2382bd1L ^ key); i++) {
                if (!sz.get(i))
                    continue;
                // Example: sz bits 0 and 1 set, ez only bit 1, gives expected = 10240 + 10240 +
                // 2048 = 22528.
                if (pass == 0) {
                    expected += 10240;
                    if (ez.get(i))
                        expected += 2048;
                }
                if (pass == 1) {
                    // Passes the sky decision made at the end of pass 0 and the section's ez bit
                    // to the constructor.
                    chunks[i] = new ChunkSection(sky, ez.get(i));
                    BlockArray blocks = chunks[i].getBlocks();
                    // Copies exactly the block array's length starting at pos; all blocks of every
                    // section come first, so the byte layout is grouped by data kind, not by
                    // section.
                    System.arraycopy(data, pos, blocks.getData(), 0, blocks.getData().length);
                    pos += blocks.getData().length;
                }
                if (pass == 2) {
                    NibbleArray3d metadata = chunks[i].getMetadata();
                    System.arraycopy(data, pos, metadata.getData(), 0, metadata.getData().length);
                    pos += metadata.getData().length;
                }
                if (pass == 3) {
                    NibbleArray3d blockLight = chunks[i].getBlockLight();
                    System.arraycopy(data, pos, blockLight.getData(), 0, blockLight.getData().length);
                    pos += blockLight.getData().length;
                }
                // Runs only when pass 0 set sky; otherwise reading stops after block light.
                if (pass == 4 && sky) {
                    NibbleArray3d skyLight = chunks[i].getSkyLight();
                    System.arraycopy(data, pos, skyLight.getData(), 0, skyLight.getData().length);
                    pos += skyLight.getData().length;
                }
            }
            // sky light is present when the data is long enough to hold it
            if (pass == 0 && data.length >= expected)
                sky = true;
        }
        // Entries whose bit in sz is clear remain null.
        return chunks;
    }

    /**
     * Writes the sections into one array, returning section masks, the biome flag, whether sky
     * light was written, and the bytes.
     */
    public static ChunkData3 chunksToData(ChunkSection[] sections, byte[] biomes) {
        // Key paired with this method's constant id.
        long key = seed ^ 0x5da7f0368790L;
        int modeMap = 0, extendedModeMap = 0;
        // A non-null biomes array makes empty sections be skipped and the biomes appended after
        // all section data.
        boolean add_16 = biomes != null, add_sky_light = false;

        // Biome bytes are counted up front so the array has room for them.
        int size = (add_16 ? biomes.length : 0);

        // Allocated at the end of pass 0 once the size is known; the copy passes write into it.
        byte[] array = null;

        int pos = 0;

        // pass 0 sizes the array, later passes copy blocks, metadata, block light, sky light and extended blocks
        for(int i = 0; i < passLimit(1437, 0x2bd7c5937531338dL ^ key); i++) {
            for(int s = 0; s < sections.length; s++) {
                ChunkSection section = sections[s];
                // Null sections are skipped in every pass, so their mask bits stay clear and they
                // take no bytes.
                if(section == null)
                    continue;
                if(add_16 && section.isEmpty())
                    continue;

                // Example: sections 0 and 2 present, only 2 with extended blocks, gives modeMap =
                // 0b101 = 5 and extendedModeMap = 0b100 = 4.
                if(i == 0) {
                    modeMap |= 1 << s;
                    NibbleArray3d extended = section.getExtendedBlocks();
                    if(extended != null){
                        extendedModeMap |= 1 << s;
                    }
                    size += section.getBlocks().getData().length;
                    size += section.getMetadata().getData().length;
                    size += section.getBlockLight().getData().length;
                    // Sky light and extended blocks are counted only when present, matching the
                    // null checks in passes 4 and 5.
                    if(section.getSkyLight() != null)
                        size += section.getSkyLight().getData().length;
                    if(section.getExtendedBlocks() != null)
                        size += section.getExtendedBlocks().getData().length;
                }
                if(i == 1) {
                    BlockArray blocks = section.getBlocks();
                    System.arraycopy(blocks.getData(), 0, array, pos, blocks.getData().length);
                    pos += blocks.getData().length;
                }
                if(i == 2) {
                    byte[] metadata = section.getMetadata().getData();
                    System.arraycopy(metadata, 0, array, pos, metadata.length);
                    pos += metadata.length;
                }
                if(i == 3) {
                    byte[] blockLight = section.getBlockLight().getData();
                    System.arraycopy(blockLight, 0, array, pos, blockLight.length);
                    pos += blockLight.length;
                }
                if(i == 4) {
                    if (section.getSkyLight() != null) {
                        byte[] skyLight = section.getSkyLight().getData();
                        System.arraycopy(skyLight, 0, array, pos, skyLight.length);
                        pos += skyLight.length;
                        // Set only in pass 4, so it is true when at least one written section
                        // carried sky light.
                        add_sky_light = true;
                    }
                }
                if(i == 5) {
                    if(section.getExtendedBlocks() != null) {
                        byte[] eb = section.getExtendedBlocks().getData();
                        System.arraycopy(eb, 0, array, pos, eb.length);
                        pos += eb.length;
                    }
                }
            }
            // Runs after the inner loop of pass 0, so the full size is summed before allocation
            // and before pass 1 copies.
            if(i == 0)
                array = new byte[size];
        }

        // Biomes are written after all section data, at the final pos.
        if(add_16) {
            System.arraycopy(biomes, 0, array, pos, biomes.length);
            pos += biomes.length;
        }
        return new ChunkData3(modeMap, extendedModeMap, add_16, add_sky_light, array);
    }

    /**
     * Maps an id and key to a cache slot, computes the int once per slot and returns the cached
     * value afterwards.
     */
    private static int decryptConstant(int id, long key) {
        // The slot is the id XORed with the low 15 bits of the key and a fixed literal.
        int index = id ^ (int) (key & 0x7fffL) ^ 0x6fa1;
        if (constantCache[index] == null) {
            byte[] keyBytes = {};
            long encrypted = encryptedConstants[index];
            byte[] input = {};
            // Cipher objects are created on a thread's first use and reused by that thread later.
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
                // Any crypto exception is wrapped in a RuntimeException.
                throw new RuntimeException("", e);
            }
            // The result is the big-endian int formed from bytes 4 to 7 of the decrypted block.
            int value = (output[4] & 0xff) << 24 | (output[5] & 0xff) << 16 | (output[6] & 0xff) << 8 | output[7] & 0xff;
            constantCache[index] = value;
        }
        return constantCache[index];
    }

    /**
     * First-call target of a constant site: resolves the value, then relinks the site to a
     * constant handle that drops its int and long arguments, so later invocations return the value
     * without decrypting; this call returns the value directly.
     */
    private static int linkConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
        int value = decryptConstant(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class,
                long.class));
        return value;
    }

    /**
     * Creates a MutableCallSite whose initial target routes into linkConstant with this lookup,
     * the site itself and the name.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // asCollector gathers the site's own arguments into the Object[] parameter,
            // insertArguments fixes the lookup, site and name, and explicitCastArguments adapts
            // the handle to the site's type.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * Throws any Throwable without declaring it, since the cast to T is unchecked; the
     * RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this constant's call site, built once through bootstrapHandle; a LinkageError
     * while linking is stored as well, so every later call rethrows that same error from get.
     */
    private static int sectionArrayLength(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) int signature, which the int cast and
            // argument types provide.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target throws without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the static handle used to bootstrap constant sites; a reflective failure is
     * converted to a matching LinkageError and stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ChunkCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature of bootstrap: Lookup, String, MethodType returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Site type of every constant: an int id and a long key returning int.
     */
    private static MethodType constantType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same lazy linking as sectionArrayLength, using cell 2; read uses it as the bound of the
     * section index.
     */
    private static int sectionLimit(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking using cell 3; chunksToData uses it as the number of passes.
     */
    private static int passLimit(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4 holds the handle to linkConstant that bootstrap places behind each new site.
     */
    private static MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(ChunkCodec.class, "", linkType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches linkConstant: lookup, site, name and collected arguments returning int.
     */
    private static MethodType linkType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * A stored linked value or linkage error, shared through a fixed array of cells.
     */
    private static final class Linkage {
        /**
         * Cells 0, 2 and 3 hold call sites, 1 the bootstrap handle, 4 the link handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result when threads race, and every caller
            // returns the winner, so all threads share one site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on every access, not retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and checks what it returns.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a site with a different target type
                // would make invokeExact fail later, so it is rejected here.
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
         * Requires at least two bootstrap parameters with Lookup first, then converts the
         * bootstrap result through an identity handle of the class in arguments[2].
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
         * Maps a reflective exception to the matching LinkageError subclass, defaulting to
         * IncompatibleClassChangeError; a LinkageError cause is returned as it is.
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
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows a Throwable unchecked, as sneakyThrow does, for use inside this class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
