/*
 * Wraps the client's steer-vehicle play packet. read() and write() move two floats and a flag byte
 * between the packet buffer and the fields, and the accessors expose the jump and unmount bits of
 * that byte. The flag setters take their clear masks from two lazily linked call sites. The first
 * call on each site runs a bootstrap that decrypts an int from the static key table with DES, then
 * rebinds the site to return that int as a constant. Linked handles and sites, or the LinkageError
 * from a failed link, are kept in CallSiteLinkage.cells so later calls reuse them, and decoded
 * ints are cached in cachedInts.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.ApiStatus;

/**
 * The three instance fields are the whole packet payload; the static members serve the mask
 * lookups in setJump and setUnmount.
 */
@ApiStatus.Obsolete
public class WrapperPlayClientSteerVehicle extends PacketWrapper<WrapperPlayClientSteerVehicle> {

    /**
     * Sideways steering value, carried on the wire as a 4-byte float ahead of forward.
     */
    private float sideways;
    private float forward;
    /**
     * Bit 0 (value 1) is read and written as jump and bit 1 (value 2) as unmount; other bits pass
     * through read, write and copy unchanged.
     */
    private byte flags;

    /**
     * Fixed at class init; each method XORs it with its own constant to get a per-call key.
     */
    private static final long seed;
    /**
     * Decrypted table; its length bounds every index decodeInt may compute.
     */
    private static final long[] keys;
    /**
     * Lazily filled cache parallel to keys, holding one boxed int per decoded index.
     */
    private static final Integer[] cachedInts;
    /**
     * Per-thread DES objects keyed by thread id, each entry an Object[3] of Cipher,
     * SecretKeyFactory and zero IV, so a thread reuses its own Cipher.
     */
    private static final Map threadCiphers;

    // Decrypts the key table used by the constant call sites
    static {
        // Any failure is rethrown unchanged through sneakyThrow, so a checked crypto exception
        // escapes the initializer without being wrapped here.
        try {
            seed = 16830719193124L;
            threadCiphers = new HashMap(13);
            long keySeed = seed ^ 0x6b04294bb659L;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] data = new byte[8];
            // Splits keySeed into eight big-endian key bytes: shifting left by i*8 and then right
            // by 56 isolates byte i, so 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
            data[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < 8; i++) {
                data[i] = (byte) (keySeed << i * 8 >>> 56);
            }
            // DES in CBC mode with an all-zero IV and no padding, so every input must be a whole
            // 8-byte block.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
            long[] longs = new long[2];
            int index = 0;
            int endIndex = "".length();
            int i = 0;
            do {
                int startIndex = i;
                i += 8;
                byte[] strData = "".substring(startIndex, i).getBytes("ISO-8859-1");
                int j = index++;
                // Packs eight bytes big-endian into one long, masking each with 0xFF so sign
                // extension of negative bytes cannot spill into higher bits.
                longs[j] = (0xFFL & strData[0]) << 56 | (0xFFL & strData[1]) << 48;
                longs[j] |= (0xFFL & strData[2]) << 40 | (0xFFL & strData[3]) << 32;
                longs[j] |= (0xFFL & strData[4]) << 24 | (0xFFL & strData[5]) << 16;
                longs[j] |= (0xFFL & strData[6]) << 8 | (0xFFL & strData[7]);
                byte[] lngData = new byte[0];
                lngData = cipher.doFinal(lngData);
                // Same big-endian packing, now over the decrypted block, replacing the value
                // packed above.
                longs[j] = (0xFFL & lngData[0]) << 56 | (0xFFL & lngData[1]) << 48;
                longs[j] |= (0xFFL & lngData[2]) << 40 | (0xFFL & lngData[3]) << 32;
                longs[j] |= (0xFFL & lngData[4]) << 24 | (0xFFL & lngData[5]) << 16;
                longs[j] |= (0xFFL & lngData[6]) << 8 | (0xFFL & lngData[7]);
            } while (i < endIndex);
            keys = longs;
            // Sized to match keys, so an index that is valid for one is valid for both.
            cachedInts = new Integer[longs.length];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * For an incoming packet; this constructor itself sets none of the three fields.
     */
    public WrapperPlayClientSteerVehicle(PacketReceiveEvent event) {
        super(event);
    }

    /**
     * Builds an outgoing STEER_VEHICLE packet from explicit values, with no buffer read.
     */
    public WrapperPlayClientSteerVehicle(float sideways, float forward, byte flags) {
        super(PacketType.Play.Client.STEER_VEHICLE);
        this.sideways = sideways;
        this.forward = forward;
        this.flags = flags;
    }

    @Override
    public void read() {
        // Order must match write(): float, float, then one byte; any other order would misread
        // every field.
        sideways = readFloat();
        forward = readFloat();
        flags = readByte();
    }

    @Override
    public void write() {
        // Mirrors read() exactly, so a written packet reads back to the same three values.
        writeFloat(sideways);
        writeFloat(forward);
        writeByte(flags);
    }

    @Override
    public void copy(WrapperPlayClientSteerVehicle wrapper) {
        // Copies all three payload fields from the source wrapper.
        this.sideways = wrapper.sideways;
        this.forward = wrapper.forward;
        this.flags = wrapper.flags;
    }

    public float getSideways() {
        return sideways;
    }

    public void setSideways(float sideways) {
        this.sideways = sideways;
    }

    public float getForward() {
        return forward;
    }

    public void setForward(float forward) {
        this.forward = forward;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public boolean isJump() {
        long key = seed ^ 0x5dcffe383ae7L;
        // When state is non-null the bit is normalised to 0 or 1, which leaves the result
        // unchanged because only bit 0 is tested; flags 3 gives true and flags 2 gives false.
        String[] state = WrapperPlayClientPlayerFlying.branchState();
        try {
            int bits = flags & 0x1;
            if (state != null) {
                bits = bits != 0 ? 1 : 0;
            }
            return bits != 0;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void setJump(boolean jump) {
        long key = seed ^ 0x681d10a0078aL;
        String[] state = WrapperPlayClientPlayerFlying.branchState();
        try {
            if (state == null) {
                // With null state the flag byte is ANDed with the int that decodeSiteA resolves,
                // whatever jump is.
                flags &= decodeSiteA(1065, 0x38b45df4308e386L ^ key);
            } else {
                if (jump) {
                    // Sets only bit 0: flags 2 with jump true becomes 3, and the unmount bit stays
                    // in place.
                    flags |= 1;
                } else {
                    flags &= decodeSiteA(1065, 0x38b45df4308e386L ^ key);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public boolean isUnmount() {
        long key = seed ^ 0x61f4598958a8L;
        String[] state = WrapperPlayClientPlayerFlying.branchState();
        try {
            // With non-null state, flags 3 gives bits 2, which is normalised to 1, so the result
            // is true; flags 1 gives 0 and false.
            int bits = flags & 0x2;
            if (state != null) {
                bits = bits != 0 ? 1 : 0;
            }
            return (bits & 1) != 0;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void setUnmount(boolean unmount) {
        long key = seed ^ 0x17a04a42dab0L;
        String[] state = WrapperPlayClientPlayerFlying.branchState();
        try {
            if (state == null) {
                // With null state the byte is ANDed with the int from decodeSiteB regardless of
                // the argument.
                flags &= decodeSiteB(3143, 0x5aa2420c9f67b6d3L ^ key);
            } else {
                if (unmount) {
                    // Sets only bit 1: flags 1 becomes 3.
                    flags |= 2;
                } else {
                    flags &= decodeSiteB(3143, 0x5aa2420c9f67b6d3L ^ key);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    private static int decodeSiteB(int id, long key) {
        // Slot 2 caches this site. A null slot means it is not yet linked, so the site is built
        // through the bootstrap handle and stored with keep.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decodeIntType()), null);
            } catch (LinkageError error) {
                // A link failure is stored too, so each later call rethrows the same error from
                // get() instead of retrying.
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)int type, which decodeIntType supplies and
            // CallSiteLinkage.site checks. After the first call the target returns the cached
            // constant and ignores both arguments.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Rethrows any throwable unchanged, checked ones included, without declaring it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static int decodeSiteA(int id, long key) {
        // Same scheme as decodeSiteB but in slot 0, so the two sites link and cache independently.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decodeIntType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The initial target is bootstrapConstant with lookup, this site and name bound in front
        // and the call's own arguments gathered into an Object[]. explicitCastArguments adapts it
        // to the requested type, so the first invokeExact reaches bootstrapConstant.
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapConstantHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            // Wraps any setup failure with the class path, name and type, so the message shows
            // which site failed.
            throw new RuntimeException(new StringBuilder()
                    .append("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/play/client/WrapperPlayClientSteerVehicle")
                    .append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    private static MethodHandle bootstrapCallSiteHandle() {
        // Slot 1 caches the handle of the call-site bootstrap; failure() turns reflective failures
        // into LinkageErrors before they are stored.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(WrapperPlayClientSteerVehicle.class, "", bootstrapCallSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapCallSiteType() {
        // Lookup, name and type: the shape that site() passes and bootstrapCallSite declares.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeIntType() {
        // The (int,long)int shape shared by both decode sites and the constant they bind to.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    // Resolves the constant once and binds the call site to it
    private static int bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
        // The arguments arrive boxed in the array built by asCollector, hence the Integer and Long
        // casts. dropArguments keeps the (int,long)int type, so the rebound target still matches
        // invokeExact.
        int value = decodeInt(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class,
                long.class));
        return value;
    }

    private static MethodHandle bootstrapConstantHandle() {
        // Slot 3 holds the handle that bootstrapCallSite binds as each site's first target.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3,
                        MethodHandles.lookup().findStatic(WrapperPlayClientSteerVehicle.class, "", bootstrapConstantType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapConstantType() {
        // Matches bootstrapConstant's parameters; the insertArguments and asCollector chain in
        // bootstrapCallSite relies on this order.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    // Decrypts the constant for the given site and caches it per index
    private static int decodeInt(int id, long key) {
        // Mixes the id with the low 15 bits of key and with 0x1000 to get the table slot; a result
        // outside keys.length makes the array access throw.
        int index = id ^ (int) (key & 0x7fffL) ^ 0x1000;
        // A null slot means the value is not yet decoded; once stored, it is returned without
        // touching the ciphers.
        if (cachedInts[index] == null) {
            byte[] keyData = {};
            long encoded = keys[index];
            byte[] input = {};
            Long threadId = Thread.currentThread().getId();
            // Each thread gets its own cipher objects, created on first use and reused after that.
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
                DESKeySpec spec = new DESKeySpec(keyData);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
                Cipher cipher = (Cipher) ciphers[0];
                // Mode 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, secretKey, (IvParameterSpec) ciphers[2]);
                output = cipher.doFinal(input);
            } catch (Exception e) {
                // Crypto failures are wrapped in an unchecked exception carrying the class path.
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/play/client/WrapperPlayClientSteerVehicle",
                        e);
            }
            // Only bytes 4 to 7 of the block form the result, big-endian: bytes 00 00 01 02 give
            // 258.
            int value = (output[4] & 0xff) << 24 | (output[5] & 0xff) << 16 | (output[6] & 0xff) << 8 | output[7] & 0xff;
            cachedInts[index] = value;
        }
        return cachedInts[index];
    }

    /**
     * The cast to T is erased, so the throwable is rethrown as is. The RuntimeException return
     * type lets callers write throw sneakyThrow(...) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds one lazily linked object, or the LinkageError from linking it, in each of four shared
     * slots.
     */
    private static final class CallSiteLinkage {

        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry; a thread that loses the race gets the
            // winner's entry back, so all threads share one result per slot.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // Rethrows the stored error on every call, so a failed link fails the same way each
            // time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static RuntimeException pass(Throwable error) {
            return WrapperPlayClientSteerVehicle.<RuntimeException>sneakyThrow(error);
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // Rejects a bootstrap result that is not a CallSite, or whose target type differs
                // from the requested MethodType in args[2].
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first, then passes the
                // bootstrap's result through an identity handle of the class in args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned directly rather than wrapped.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            // Starts from IncompatibleClassChangeError and replaces it with the more specific
            // error for access, missing-method or missing-field failures.
            LinkageError res = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                res = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof java.lang.NoSuchMethodException) {
                res = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof java.lang.NoSuchFieldException) {
                res = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            res.initCause(ex.getCause() == null ? ex : ex.getCause());
            return res;
        }
    }
}
