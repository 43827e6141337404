/*
 * Carries the options of a trail particle (a target position, a colour and a duration in ticks)
 * and converts them to and from the packet wire format and NBT. The duration only exists in the
 * encoded form for version 1.21.4 and newer, so reading older data fills it from a default.
 * Defaults come from the linkedInt methods, which link a call site on first use and then call it
 * with an id and a key. That call site decrypts a stored constant and then pins its result as a
 * constant handle. LinkageCell slots keep each linked handle or linkage error so the linking
 * happens once per slot.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.color.Color;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTInt;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3d;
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

public class ParticleTrailData extends ParticleData {
    /**
     * XORed with a different literal in each method to form the key argument passed to the
     * linkedInt methods and decryptValue.
     */
    private static final long keySeed = 740053785779L;
    /**
     * 64-bit words filled by the static block; decryptValue reads the word at its remapped index.
     */
    private static final long[] keyWords;
    /**
     * Holds one slot per decrypted constant, null until decryptValue first fills it; later calls
     * return the stored value without decrypting again.
     */
    private static final Integer[] durationCache;
    /**
     * Maps a thread id to an Object[3] of Cipher, SecretKeyFactory and IvParameterSpec, so each
     * thread initialises its own Cipher instead of sharing one.
     */
    private static final Map threadCiphers;
    private static final int FALLBACK_DURATION;
    private Vector3d target;
    private Color color;
    private int duration;

    /**
     * Takes the duration from linkedInt1 instead of a literal, so the default is produced by the
     * linked call site on first construction.
     */
    public ParticleTrailData(Vector3d target, Color color) {
        this(target, color, linkedInt1(9107, (keySeed ^ 0x1814d8b5a4efL) ^ 0xec3762725ae7ff6L));
    }

    public ParticleTrailData(Vector3d target, Color color, int duration) {
        this.target = target;
        this.color = color;
        this.duration = duration;
    }

    /**
     * Reads the fields in wire order: position, packed RGB int, then a VarInt duration only for
     * 1.21.4 and newer servers.
     */
    public static ParticleTrailData read(PacketWrapper<?> wrapper) {
        long key = keySeed ^ 0x2e0a62cb90b0L;
        Vector3d target = Vector3d.read(wrapper);
        Color color = new Color(wrapper.readInt());
        // Older servers send no duration, so a default from linkedInt2 keeps the object complete.
        int duration = wrapper.getServerVersion().isNewerThanOrEquals(ServerVersion.V_1_21_4) ? wrapper.readVarInt() : linkedInt2(751, (0x6e92009750ec6ad4L ^ key));
        return new ParticleTrailData(target, color, duration);
    }

    /**
     * Mirrors read field for field; the order must match read or later fields are misparsed.
     */
    public static void write(PacketWrapper<?> wrapper, ParticleTrailData data) {
        long key = keySeed ^ 0x29cb31e6c949L;
        Vector3d.write(wrapper, data.target);
        wrapper.writeInt(data.color.asRGB());
        // Before 1.21.4 the duration is dropped, so a write and read through an older version
        // returns the default duration, not the stored one.
        if (wrapper.getServerVersion().isNewerThanOrEquals(ServerVersion.V_1_21_4)) {
            wrapper.writeVarInt(data.duration);
        }
    }

    /**
     * Missing "target" or "color" tags throw through getTagOrThrow rather than producing null
     * fields.
     */
    public static ParticleTrailData decode(NBTCompound nbt, ClientVersion clientVersion) {
        long key = keySeed ^ 0x1a09ff67c6a4L;
        Vector3d target = Vector3d.decode(nbt.getTagOrThrow("target"), clientVersion);
        Color color = Color.decode(nbt.getTagOrThrow("color"), clientVersion);
        // Starts from the default and overwrites it only for 1.21.4+ clients, so older NBT without
        // a "duration" tag still decodes.
        int duration = linkedInt3(751, 0x6e923494cd403cc0L ^ key);
        if (clientVersion.isNewerThanOrEquals(ClientVersion.V_1_21_4)) {
            // For new clients a missing "duration" tag throws instead of falling back to the
            // default.
            duration = nbt.getNumberTagOrThrow("duration").getAsInt();
        }
        return new ParticleTrailData(target, color, duration);
    }

    public static void encode(ParticleTrailData data, ClientVersion clientVersion, NBTCompound nbt) {
        long key = keySeed ^ 0x2e6a6c582e21L;
        nbt.setTag("target", Vector3d.encode(data.target, clientVersion));
        nbt.setTag("color", Color.encode(data.color, clientVersion));
        // Matches decode: the tag is written only where decode will read it back.
        if (clientVersion.isNewerThanOrEquals(ClientVersion.V_1_21_4)) {
            nbt.setTag("duration", new NBTInt(data.duration));
        }
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    public Vector3d getTarget() {
        return this.target;
    }

    public void setTarget(Vector3d target) {
        this.target = target;
    }

    public Color getColor() {
        return this.color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

    // Derives a DES key from the seed and decrypts the packed constant table
    static {
        try {
            // The key bytes are taken big-endian from this long: byte 0 is bits 63..56, and byte i
            // comes from shifting left by 8*i then keeping the top 8 bits; for a key
            // 0x0102030405060708 the bytes are 01 through 08.
            long key = keySeed ^ 0x71b6a816bc89L;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key <<  i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            long[] words = new long[3];
            int counter = 0;
            String packed = "";
            int i = 0, j = "".length();
            do {
                byte[] block = packed.substring(i, i + 8).getBytes("ISO-8859-1");
                // Packs the eight ISO-8859-1 bytes big-endian into one long, masking each with
                // 0xFF so sign extension of negative bytes cannot set the high bits.
                long word = (block[0] & 0xFFL) << 56 | (block[1] & 0xFFL) << 48 |
                        (block[2] & 0xFFL) << 40 | (block[3] & 0xFFL) << 32 |
                        (block[4] & 0xFFL) << 24 | (block[5] & 0xFFL) << 16 |
                        (block[6] & 0xFFL) << 8 | (block[7] & 0xFFL);
                byte[] result = cipher.doFinal(new byte[0]);
                long encryptedWord = (result[0] & 0xFFL) << 56 | (result[1] & 0xFFL) << 48 |
                        (result[2] & 0xFFL) << 40 | (result[3] & 0xFFL) << 32 |
                        (result[4] & 0xFFL) << 24 | (result[5] & 0xFFL) << 16 |
                        (result[6] & 0xFFL) << 8 | (result[7] & 0xFFL);
                words[counter++] = encryptedWord;
                i += 8;
            } while (i < j);
            keyWords = words;
            // Three cache slots, one per word in keyWords, so the remapped index in decryptValue
            // must land in 0..2.
            durationCache = new Integer[3];
            threadCiphers = new HashMap(13);
            FALLBACK_DURATION = linkedInt0(23828, key ^ 0x540a700578679914L);
        } catch (Throwable t) {
            // Rethrows any failure unchecked, so class initialisation fails with the original
            // exception type.
            throw rethrowUnchecked(t);
        }
    }

    // Decrypts one cached constant, keeping a cipher set per thread
    private static int decryptValue(int index, long key) {
        // Remaps the caller's id by XOR with the low 15 bits of the key and with 25656; for
        // example id 0 with key low bits 25657 gives index 1.
        index = index ^ (int)(key & 32767L) ^ 25656;
        if (durationCache[index] == null) {
            byte[] keyData = new byte[0];
            long encryptedKey = keyWords[index];
            byte[] data = new byte[0];
            // Keying by thread id means a thread reuses its own cipher triple on every later cache
            // miss.
            Long threadId = Thread.currentThread().getId();
            Object[] cipherData = (Object[]) threadCiphers.get(threadId);
            byte[] result;
            try {
                if (cipherData == null) {
                    cipherData = new Object[3];
                    cipherData[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    cipherData[1] = SecretKeyFactory.getInstance("DES");
                    cipherData[2] = new IvParameterSpec(new byte[8]);
                    threadCiphers.put(threadId, cipherData);
                }
                DESKeySpec keySpec = new DESKeySpec(keyData);
                SecretKey secretKey = ((SecretKeyFactory) cipherData[1]).generateSecret(keySpec);
                Cipher cipher = (Cipher) cipherData[0];
                // Re-initialising on every miss resets the CBC state, so each decryption starts
                // from the zero IV.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherData[2]);
                result = cipher.doFinal(data);
            } catch (Exception e) {
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/particle/data/ParticleTrailData", e);
            }
            // Only bytes 4 to 7 of the 8-byte block form the int, read big-endian; bytes 0 to 3
            // are discarded.
            int decrypted = (result[4] & 0xFF) << 24 | (result[5] & 0xFF) << 16 |
                    (result[6] & 0xFF) << 8 | (result[7] & 0xFF);
            durationCache[index] = decrypted;
        }
        return durationCache[index];
    }

    /**
     * Runs as the first target of the call site: decrypts with the id and key from the call
     * arguments, then swaps the target so later calls skip decryption.
     */
    private static int bootstrapDecryptValue(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
        int value = decryptValue((Integer)args[0], (Long)args[1]);
        // Later calls return the decrypted value directly
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, value), 0, new Class[]{Integer.TYPE, Long.TYPE}));
        return value;
    }

    /**
     * Builds the call site used by the linkedInt methods and points it at the decrypting
     * bootstrap.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // asCollector packs the call's arguments into an Object[], so an (int, long) call
            // reaches the handle as one array.
            MethodHandle decryptHandle = decryptBootstrapHandle()
                .asCollector(Object[].class, type.parameterCount());
            // Binds lookup, call site and name as the leading arguments, then casts the handle to
            // the requested type so the site's target type matches exactly.
            MethodHandle target = MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(decryptHandle, 0, lookup, callSite, name),
                type
            );
            callSite.setTarget(target);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder()
                    .append("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/particle/data/ParticleTrailData")
                    .append(" : ")
                    .append(name)
                    .append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * The type parameter is inferred as an unchecked type at the call site, letting checked
     * throwables pass without a throws clause; the return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }

    // Holds a linked value or the error raised while linking it, one cell per site
    private static final class LinkageCell {
        /**
         * Six slots: 0, 2, 3 and 4 hold call sites for linkedInt0 to linkedInt3, and 1 and 5 hold
         * the two bootstrap method handles.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(6);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so racing threads all return the
            // first cell stored, and a stored error is kept for good.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return (LinkageCell)cells.get(index);
        }

        /**
         * A cached linkage error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Follows the JVM's linkage rules for dynamic call sites: the result must be a CallSite
         * whose target type equals the requested type in args[2]; Errors pass through and other
         * throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class)args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective failure into the matching LinkageError: a LinkageError cause is
         * returned as is, otherwise IllegalAccess, NoSuchMethod or NoSuchField exceptions map to
         * their Error forms and any other to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause if present, else the exception itself, so the stack
            // trace is kept.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the linkedInt methods to pass on
         * whatever the call site target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    /**
     * Links slot 0 on first call, caching either the call site or the linkage error, then invokes
     * its target with id and key; invokeExact needs the (int, long) int signature given by
     * intSiteType.
     */
    private static int linkedInt0(int id, long key) {
        LinkageCell cell = (LinkageCell)LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Caches in slot 1 a static method handle of this class with the CallSite (Lookup, String,
     * MethodType) type; reflective failures are cached as LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = (LinkageCell)LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ParticleTrailData.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{
                MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The exact type every linkedInt call site must have; invokeExact fails if the target differs.
     */
    private static MethodType intSiteType() {
        Class<?>[] parameters = new Class<?>[]{
                int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same linking pattern as linkedInt0 but with its own slot 2, so its call site and cached
     * constant are separate.
     */
    private static int linkedInt1(int id, long key) {
        LinkageCell cell = (LinkageCell)LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Uses slot 3 for its own call site; used by read for pre-1.21.4 data.
     */
    private static int linkedInt2(int id, long key) {
        LinkageCell cell = (LinkageCell)LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Uses slot 4 for its own call site; used by decode for the default duration.
     */
    private static int linkedInt3(int id, long key) {
        LinkageCell cell = (LinkageCell)LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Caches in slot 5 a static method handle of this class whose type comes from
     * decryptBootstrapType, the shape bootstrapDecryptValue has.
     */
    private static MethodHandle decryptBootstrapHandle() {
        LinkageCell cell = (LinkageCell)LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, MethodHandles.lookup().findStatic(ParticleTrailData.class, "", decryptBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(5, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(5, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Matches the handle that bootstrapCallSite binds: three leading bound arguments plus the
     * collected argument array.
     */
    private static MethodType decryptBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }
}
