/*
 * Stores 4-bit values for a three-dimensional grid, packed two per byte in one byte array, and
 * reads and writes them by coordinates. get and set turn (x, y, z) into a linear index, halve it
 * to find the byte and use its low bit to pick the low or high half. Their shift amount and masks
 * come from the siteInt helpers, which link a MutableCallSite the first time they run. That site
 * calls bootstrapValue, which resolves an int through decodeValue and then rebinds the site to
 * return that int as a constant. The static initializer must fill keys and cache before any
 * resolution, and CallLinkage keeps one linked handle or error per slot in an array shared by all
 * threads.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.stream.NetStreamInput;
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

public class NibbleArray3d {
    /**
     * Backing bytes, two values per byte; the array passed in is stored as is, so writes through
     * getData and through set reach the same memory.
     */
    private final byte[] data;
    /**
     * Static and shared by every instance, so setting it changes how get and set pick their branch
     * in all arrays at once.
     */
    private static String key;
    private static final long seed = 125081134174646L;
    static {
        try {
            // Starts with no key, so get and set use their normal nibble branches unless setKey is
            // called later.
            setKey(null);

            // Combined with seed so the key material is not held as a single literal.
            long keySeed = seed ^ 0x23ccc78f9793L;

            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");

            // DES key bytes taken from the seed, high byte first
            byte[] keyBytes = new byte[8];

            // Byte 0 is the top byte of the seed, so the eight bytes are in big-endian order.
            keyBytes[0] = (byte) (keySeed >>> 56);

            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the i higher bytes, and the unsigned shift by 56
                // moves the next byte down; for i = 1 that is bits 55 to 48 of keySeed.
                keyBytes[i] = (byte) (keySeed << i*8 >>> 56);
            }

            // All-zero IV; with CBC and no padding each input must be a whole number of 8-byte
            // blocks.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // One long per decrypted block; these become keys and index the five cache slots.
            long[] decoded = new long[5];
            int index = 0;
            String str = "";
            int length = "".length();
            int offset = 0;

            outer:
            while (true) {
                int start = offset;
                offset += 8;

                // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so 8 chars always
                // give the 8 bytes of one block.
                byte[] chunk = str.substring(start, offset).getBytes("ISO-8859-1");

                int slot = index;
                index++;

                // Packs the block big-endian; the 0xff masks stop sign extension, which would
                // otherwise turn a byte of -1 into 64 set bits.
                long block = (chunk[0] & 0xffL) << 56 | (chunk[1] & 0xffL) << 48 | (chunk[2] & 0xffL) << 40
                        | (chunk[3] & 0xffL) << 32 | (chunk[4] & 0xffL) << 24 | (chunk[5] & 0xffL) << 16
                        | (chunk[6] & 0xffL) << 8 | chunk[7] & 0xffL;

                // -1 sends the first pass to the default branch; later passes set it to 0.
                int state = -1;

                while (true) {
                    byte[] plain = cipher.doFinal(new byte[] {});

                    long value = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                            | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                            | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;

                    // Both branches store the decrypted long in its slot; they differ only in what
                    // happens once the current input is used up.
                    switch (state) {
                        case 0:
                            decoded[slot] = value;
                            if (offset >= length) {
                                // Publishes the decoded longs and an empty cache only after the
                                // last block of the second input is stored.
                                keys = decoded;
                                cache = new Integer[5];
                                break outer;
                            }
                            break;
                        default:
                            decoded[slot] = value;
                            if (offset >= length) {
                                // First input is used up: switch to the second one and fall out of
                                // the switch to read its first chunk.
                                str = "";
                                length = "".length();
                                offset = 0;
                                break;
                            }
                            // More of the first input is left, so restart the outer loop to read
                            // the next chunk.
                            continue outer;
                    }

                    start = offset;
                    offset += 8;

                    chunk = str.substring(start, offset).getBytes("ISO-8859-1");

                    slot = index;
                    index++;

                    block = (chunk[0] & 0xffL) << 56 | (chunk[1] & 0xffL) << 48 | (chunk[2] & 0xffL) << 40
                            | (chunk[3] & 0xffL) << 32 | (chunk[4] & 0xffL) << 24 | (chunk[5] & 0xffL) << 16
                            | (chunk[6] & 0xffL) << 8 | chunk[7] & 0xffL;

                    // From here on each stored block goes through case 0, which ends the loop when
                    // this input runs out.
                    state = 0;
                }
            }
        }
        catch (Throwable t) {
            // Throws the caught Throwable unchanged; the throw keyword lets the compiler see that
            // the initializer ends here.
            throw rethrow(t);
        }
    }

    public NibbleArray3d(byte[] data) {
        this.data = data;
    }

    public NibbleArray3d(int length) {
        // Two values per byte, so 4096 values need 2048 bytes; an odd length rounds down, so 5
        // gives 2 bytes.
        this(new byte[length >> 1]);
    }

    @Deprecated
    public NibbleArray3d(final NetStreamInput reader, final int length) {
        // Reads exactly length raw bytes, so length is a byte count here, not a value count.
        this(reader.readBytes(length));
    }

    public NibbleArray3d(final PacketWrapper<?> wrapper, final int length) {
        this(wrapper.readBytes(length));
    }

    public byte[] getData() {
        return data;
    }

    /**
     * With no key set, returns the value stored at (x, z, y); with a key set, the result comes
     * from the low index bit instead of the data.
     */
    public int get(final int x, final int y, final int z) {
        long salt = NibbleArray3d.seed ^ 0x9D0A0ECBB0BL;
        String k = getKey();
        // x takes the lowest bits and z starts at bit 4, so x and z must fit in 0 to 15 or their
        // bits overlap; y's shift is resolved at run time.
        int encoded = y << siteInt0(18258, 0x2864638d0fba1edaL ^ salt) | (z << 4) | x;
        String k2 = k;
        // Byte position; for x = 3, z = 2 and y = 0 the index is 35, so off is 17 and sel is 1,
        // which reads the high half of data[17].
        int off = encoded >> 1;
        int sel = encoded & 1;
        int result;
        try {
            try {
                // with a key set, the low index bit itself is masked and returned
                result = sel;
                if (k2 == null) {
                    if (sel == 0) {
                        try {
                            // Even index: the value sits in the low half, selected by the resolved
                            // mask.
                            return this.data[off] & siteInt1(20097, 0x5f2f8da919c9170aL ^ salt);
                        }
                        catch (RuntimeException e) {
                            throw wrapError(e);
                        }
                    }
                    // Odd index: the signed shift brings the high half down, and the mask below
                    // removes the sign bits a negative byte leaves.
                    result = this.data[off] >> 4;
                }

                try {
                    return result & siteInt2(17549, 0xe1390f92fa1d07L ^ salt);
                }
                catch (RuntimeException e) {
                    throw wrapError(e);
                }
            }
            catch (RuntimeException e) {
                throw wrapError(e);
            }
        }
        catch (RuntimeException e) {
            // wrapError returns its argument, so each nested catch rethrows the same exception; an
            // out-of-range coordinate shows up as an ArrayIndexOutOfBoundsException.
            throw wrapError(e);
        }
    }

    /**
     * Writes val into the half chosen by the index bit; only the bits the resolved masks keep are
     * stored, and the other half of the byte is kept.
     */
    public void set(final int x, final int y, final int z, final int val) {
        long salt = NibbleArray3d.seed ^ 0x50CE3237EC7FL;
        // Same index layout as get, so a set followed by a get with the same coordinates reads the
        // same half.
        int encoded = y << siteInt3(24360, 0x468cdb758e9951d3L ^ salt) | (z << 4) | x;
        String k = getKey();
        int off = encoded >> 1;
        String k2 = k;
        int sel = encoded & 1;

        try {
            try {
                if (k2 == null) {
                    if (sel == 0) {
                        try {
                            // Keeps the existing byte's bits selected by one mask and ORs in the
                            // masked value for the low half.
                            this.data[off] = (byte)(this.data[off] & siteInt4(18558, 0x640c659ed68dc683L ^ salt) | (val & siteInt5(17549, 0xe1601100214a73L ^ salt)));
                        }
                        catch (RuntimeException e) {
                            throw wrapError(e);
                        }

                        try {
                            if (k2 == null) {
                                // Low half written, so return before the high-half write below.
                                return;
                            }
                        }
                        catch (RuntimeException e) {
                            throw wrapError(e);
                        }
                    }
                }
            }
            catch (RuntimeException e) {
                throw wrapError(e);
            }

            try {
                // Reached for odd indices, and for every index while a key is set; val is shifted
                // up by 4 into the high half after masking.
                this.data[off] = (byte)(this.data[off] & siteInt6(17549, 0xe1601100214a73L ^ salt) | (val & siteInt7(17549, 0xe1601100214a73L ^ salt)) << 4);
            }
            catch (RuntimeException e) {
                throw wrapError(e);
            }
        }
        catch (RuntimeException e) {
            throw wrapError(e);
        }
    }

    public static void setKey(String newKey) {
        key = newKey;
    }

    public static String getKey() {
        return key;
    }

    /**
     * Identity: the nested catches in get and set rethrow through it without changing the
     * exception.
     */
    private static RuntimeException wrapError(RuntimeException error) {
        return error;
    }

    /**
     * Boxed so null can mean "not resolved yet"; filled one slot at a time by decodeValue.
     */
    private static final Integer cache[];

    /**
     * Decrypted longs from the static initializer, one per cache slot.
     */
    private static final long keys[];

    /**
     * Keyed by thread id so each thread reuses its own Cipher, whose init state changes on every
     * use.
     */
    private static final Map<Long, Object[]> threadCiphers = new HashMap<>(13);

    /**
     * The unchecked cast to T lets a checked Throwable leave without being declared; the
     * RuntimeException return type lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // resolves and caches a constant, keeping one cipher set per thread
    private static int decodeValue(int index, long seed) {
        // Folds the site's int key with the low 15 bits of its long key and a fixed constant; the
        // result must fall in 0 to 4, or the cache lookup throws.
        int i = index ^ (int) (seed & 0x7fffL) ^ 0x7336;

        // Each slot is resolved once; later calls return the cached Integer.
        if (cache[i] == null) {
            byte[] keyBytes = {};

            long key = keys[i];

            byte[] input = {};

            Long tid = Long.valueOf(Thread.currentThread().getId());

            Object[] objs = threadCiphers.get(tid);

            byte[] output;

            try {
                // First use on this thread: builds its cipher, key factory and zero IV and stores
                // them for reuse.
                if (objs == null) {
                    objs = new Object[3];

                    objs[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    objs[1] = SecretKeyFactory.getInstance("DES");
                    objs[2] = new IvParameterSpec(new byte[8]);

                    threadCiphers.put(tid, objs);
                }

                DESKeySpec keySpec;
                SecretKey secretKey;
                Cipher cipher;

                keySpec = new DESKeySpec(keyBytes);

                secretKey = ((SecretKeyFactory) objs[1]).generateSecret(keySpec);

                cipher = (Cipher) objs[0];

                // Re-initialized on every resolution because the same per-thread Cipher is reused
                // with a new key.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) objs[2]);

                output = cipher.doFinal(input);
            }
            catch (Exception ex) {
                throw new RuntimeException("it/ytnoos/lpx/lib/io/github/retrooper/packetevents/protocol/world/chunk/NibbleArray3d", ex);
            }

            // Builds the result from output bytes 4 to 7 in big-endian order; the first four bytes
            // are dropped.
            cache[i] = ((int) (output[4] & 255) << 24) | ((int) (output[5] & 255) << 16) | ((int) (output[6] & 255) << 8) | ((int) (output[7] & 255));
        }

        return cache[i];
    }

    /**
     * Runs only on a call site's first call; later calls go to the constant target it installs.
     */
    private static int bootstrapValue(MethodHandles.Lookup caller, MutableCallSite site, String magic, Object[] args) {
        int data = decodeValue(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());

        MethodHandle implementation = null;

        implementation = MethodHandles.constant(int.class, Integer.valueOf(data));

        // The constant handle takes no arguments, so the (int, long) parameters are dropped to
        // match the site's type.
        implementation = MethodHandles.dropArguments(implementation, 0, int.class, long.class);

        // Rebinds the site, so decodeValue is not reached again through this site.
        site.setTarget(implementation);

        // Returns the value for this first call as well, so the caller gets the same int before
        // and after relinking.
        return data;
    }

    /**
     * Builds a site whose first target is bootstrapValue with caller, site and opaqueKey already
     * bound.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String opaqueKey, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle bootstrap = NibbleArray3d.bootstrapValueHandle();

            // Gathers the site's trailing arguments into the Object[] parameter; for type (int,
            // long)int this takes 2 arguments.
            bootstrap = bootstrap.asCollector(Object[].class, type.parameterCount());

            bootstrap = MethodHandles.insertArguments(bootstrap, 0, caller, site, opaqueKey);

            // Boxes the int and long into Objects, so the handle ends up with exactly the site's
            // type, which invokeExact needs.
            bootstrap = MethodHandles.explicitCastArguments(bootstrap, type);

            site.setTarget(bootstrap);
            return site;
        }
        catch (Exception ex) {
            throw new RuntimeException("it/ytnoos/lpx/lib/io/github/retrooper/packetevents/protocol/world/chunk/NibbleArray3d" + " : " + opaqueKey + " : " + type.toString(), ex);
        }
    }

    /**
     * Links cell 0 on its first call and afterwards invokes that site's current target, which
     * after its first call returns a constant.
     */
    private static int siteInt0(int opaqueKey, long opaqueKey2) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object callSite = CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", intLongType());
                linkage = CallLinkage.keep(0, callSite, null);
            }
            catch (LinkageError linkageError) {
                // Stores the error so every later call to this helper throws the same LinkageError
                // from get.
                linkage = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs an exact (int, long)int match, hence the int cast and the
            // primitive arguments.
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(opaqueKey, opaqueKey2);
        }
        catch (Throwable throwable) {
            // Sends any failure out unchanged, checked exceptions included.
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Resolves the handle for bootstrapCallSite once, in cell 1, and shares it among the siteInt
     * helpers.
     */
    private static MethodHandle bootstrapCallSiteHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(NibbleArray3d.class, "", bootstrapCallSiteType());
                linkage = CallLinkage.keep(1, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective exceptions become LinkageErrors so they can be stored and thrown
                // again on each later call.
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapCallSiteType() {
        // Matches bootstrapCallSite's parameters, which findStatic needs to find it.
        Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType intLongType() {
        // The (int, long)int shape every siteInt helper calls and every site must have.
        Class<?>[] parameters = new Class[] { int.class, long.class };
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same pattern as siteInt0, but it keeps its own site in cell 2.
     */
    private static int siteInt1(int opaqueKey, long opaqueKey3) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object callSite = CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", intLongType());
                linkage = CallLinkage.keep(2, callSite, null);
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(opaqueKey, opaqueKey3);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cell 3.
     */
    private static int siteInt2(int opaqueKey, long opaqueKey4) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object callSite = CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", intLongType());
                linkage = CallLinkage.keep(3, callSite, null);
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(opaqueKey, opaqueKey4);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cell 4.
     */
    private static int siteInt3(int opaqueKey, long opaqueKey5) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                Object callSite = CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", intLongType());
                linkage = CallLinkage.keep(4, callSite, null);
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(opaqueKey, opaqueKey5);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cell 5.
     */
    private static int siteInt4(int opaqueKey, long opaqueKey6) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                Object callSite = CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", intLongType());
                linkage = CallLinkage.keep(5, callSite, null);
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(opaqueKey, opaqueKey6);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cell 6.
     */
    private static int siteInt5(int opaqueKey, long opaqueKey7) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                Object callSite = CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", intLongType());
                linkage = CallLinkage.keep(6, callSite, null);
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(opaqueKey, opaqueKey7);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cell 7.
     */
    private static int siteInt6(int opaqueKey, long opaqueKey8) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                Object callSite = CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", intLongType());
                linkage = CallLinkage.keep(7, callSite, null);
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(opaqueKey, opaqueKey8);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cell 8.
     */
    private static int siteInt7(int opaqueKey, long opaqueKey9) {
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                Object callSite = CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", intLongType());
                linkage = CallLinkage.keep(8, callSite, null);
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(opaqueKey, opaqueKey9);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Resolves the handle for bootstrapValue once, in cell 9, for bootstrapCallSite to bind.
     */
    private static MethodHandle bootstrapValueHandle() {
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(NibbleArray3d.class, "", bootstrapValueType());
                linkage = CallLinkage.keep(9, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallLinkage.keep(9, null, CallLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = CallLinkage.keep(9, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapValueType() {
        // Matches bootstrapValue's parameters in order: lookup, site, key string, then the
        // collected arguments.
        Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class };
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Holds either a resolved value or the LinkageError from resolving it, one per cell.
     */
    private static final class CallLinkage {
        /**
         * Ten cells, from 0 to 9, one per helper that links lazily.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallLinkage(Object linkageValue, LinkageError linkageError) {
            this.value = linkageValue;
            this.error = linkageError;
        }

        static CallLinkage keep(int linkageCell, Object linkageCandidate, LinkageError linkageFailure) {
            CallLinkage replacement = new CallLinkage(linkageCandidate, linkageFailure);
            // The first entry stored wins; a thread that loses the race takes the entry already
            // there.
            cells.compareAndSet(linkageCell, null, replacement);
            // Returns the stored entry rather than the new one, so all threads use the same site
            // or see the same error.
            return cells.get(linkageCell);
        }

        Object get() {
            if (this.error != null) {
                // A failed link throws the same error on every use.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    // Rejects a site whose target type differs from the requested type, which is
                    // args[2].
                    if (!((CallSite) result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return result;
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error errorsite) {
                // Errors pass through as they are; other throwables are wrapped in
                // BootstrapMethodError below.
                throw errorsite;
            } catch (Throwable throwablesite) {
                throw new BootstrapMethodError(throwablesite);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                // Accepts only a bootstrap with at least 2 parameters whose first is a Lookup.
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // identity on the type in args[2] casts the bootstrap result to that class.
                    result = MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error linkageFailure) {
                throw linkageFailure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
            return result;
        }

        static LinkageError failure(ReflectiveOperationException reflective) {
            // A LinkageError cause is returned as it is, without wrapping.
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            } else {
                // Default for other reflective failures; the checks below replace it with a closer
                // subtype when one applies.
                LinkageError e = new IncompatibleClassChangeError(reflective.getMessage());
                if (reflective instanceof IllegalAccessException) {
                    e = new IllegalAccessError(reflective.getMessage());
                }

                if (reflective instanceof NoSuchMethodException) {
                    e = new NoSuchMethodError(reflective.getMessage());
                }

                if (reflective instanceof NoSuchFieldException) {
                    e = new NoSuchFieldError(reflective.getMessage());
                }

                // Chains the underlying cause when there is one, otherwise the reflective
                // exception itself.
                e.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
                return e;
            }
        }

        /**
         * Same unchecked rethrow as rethrow in the outer class, used for failures at the call
         * sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
