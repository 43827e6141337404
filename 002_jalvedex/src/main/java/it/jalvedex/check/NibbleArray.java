/*
 * Stores 4-bit values packed two per byte in a byte array and reads or writes them by x, y and z
 * coordinates folded into one linear index. The shift and masks that get and set apply come from
 * the decodeSite methods, not from literals. Each of those lazily links its own MutableCallSite
 * through CallSiteLinkage, and the first call through a site runs bootstrapDecodeInt. That method
 * takes an int from decodeKey, which DES-decrypts an entry of keyTable and caches it, then rebinds
 * the site to a constant so later calls return at once. The static initializer must fill keyTable
 * and decodedCache first, and get and set also branch on the shared lookupStrings array.
 */
package it.jalvedex.check;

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

public class NibbleArray {

    private final byte[] data;

    /**
     * Keeps the caller's array as the backing store without copying, so writes through set show up
     * in the caller's array and the reverse.
     */
    public NibbleArray(byte[] data) {
        this.data = data;
    }

    /**
     * Allocates size >> 1 bytes because each byte holds two values; an odd size rounds down, so
     * 4097 yields 2048 bytes, and a negative size fails with NegativeArraySizeException.
     */
    public NibbleArray(int size) {
        this(new byte[size >> 1]);
    }

    /**
     * Wraps whatever array ctx.readBytes(len) returns as the backing store.
     */
    public NibbleArray(ChunkContext ctx, int len) {
        this(ctx.readBytes(len));
    }

    /**
     * Returns the backing array itself, so changes made to it alter this instance.
     */
    public byte[] getData() {
        return data;
    }

    // Two 4-bit values are packed per byte; the low bit of the index selects the half.
    public int get(int x, int y, int z) {
        // Each method mixes the shared seedKey with its own constant, and the result is XORed into
        // the second argument of every decodeSite call it makes.
        long key = seedKey ^ 0x25389469493bL;
        int index = y << decodeSite0(24660, 0x2d0dee590f3b5a54L ^ key) | z << 4 | x;
        // Byte position in data; the lowest index bit, kept as half, decides which four bits of
        // that byte are meant.
        int id = index >> 1;
        final String[] ls = getLookupStrings();
        int half = index & 1;
        int nibble;
        // When lookupStrings is null, the half bit itself goes to the final mask in place of any
        // stored data.
        if (ls == null) {
            nibble = half;
        } else if (half == 0) {
            // An even index reads the low bits of the byte directly, masked by the decoded value.
            return data[id] & decodeSite1(1556, 0x3fdfc28415f1bc16L ^ key);
        } else {
            // The shift is signed, so bits above the byte may be set until the mask on return is
            // applied.
            nibble = data[id] >> 4;
        }
        return nibble & decodeSite2(1556, 0x3fdfc28415f1bc16L ^ key);
    }

    /**
     * Uses the same index layout as get, so the coordinates that read a value are the ones that
     * write it; one byte of data changes, and the decoded masks choose which of its bits survive.
     */
    public void set(int x, int y, int z, int val) {
        long key = seedKey ^ 0x1b44e84354aL;
        int index = y << decodeSite3(26537, 0x1837c67b849021dbL ^ key) | z << 4 | x;
        final String[] ls = getLookupStrings();
        int id = index >> 1;
        int half = index & 1;
        // An even index with lookupStrings present clears part of the byte with one decoded mask
        // and ORs in val cut by another, without shifting.
        if (ls != null && half == 0) {
            data[id] = (byte) (data[id] & decodeSite4(16246, 0x1132657dc8697906L ^ key)
                    | val & decodeSite5(7834, 0x2a8f5e64ae42d8efL ^ key));
        } else {
            // Every other case puts val in the upper half by masking and then shifting it left
            // four; the byte cast drops any bits above eight.
            data[id] = (byte) (data[id] & decodeSite6(1556, 0x3fdfe608cf1cc067L ^ key)
                    | (val & decodeSite7(1556, 0x3fdfe608cf1cc067L ^ key)) << 4);
        }
    }

    /**
     * Shared by every instance; get and set choose branches by whether it is null, and the static
     * initializer sets it to a one-element array.
     */
    private static String[] lookupStrings;

    public static void setLookupStrings(String[] val) {
        lookupStrings = val;
    }

    public static String[] getLookupStrings() {
        return lookupStrings;
    }

    /**
     * Base for every per-method key in get, set and the static initializer; assigned once during
     * class initialization.
     */
    private static final long seedKey;
    /**
     * Filled by the static initializer with five longs; decodeKey reads the entry its slot picks.
     */
    private static final long[] keyTable;
    /**
     * One entry per keyTable slot; null means that slot has not been decoded yet, and afterwards
     * it holds the decoded int.
     */
    private static final Integer[] decodedCache;
    /**
     * Maps a thread id to an Object[3] holding that thread's Cipher, key factory and IV, so
     * threads reuse their own stateful Cipher instances.
     */
    private static final Map cipherByThread;

    // Derives a DES key from the seed and decrypts the constant table block by block.
    static {
        try {
            seedKey = 33974543604911L;
            cipherByThread = new HashMap<>(13);
            String[] strs = new String[1];
            long seed = seedKey ^ 0x56318e368735L;
            // Set before any crypto work, so lookupStrings is non-null from class initialization
            // onward.
            setLookupStrings(strs);
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] desKey = new byte[8];
            // The DES key is the eight bytes of seed from most to least significant: (seed << 8i)
            // >>> 56 moves byte i to the top and back down, so a seed of 0x0102030405060708 would
            // give key bytes 01 through 08.
            desKey[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            long[] table = new long[5];
            int slot = 0;
            String encoded = "";
            int length = ""
                    .length();
            int offset = 0;
            // Walks the encoded text eight characters at a time, stores each decrypted result as a
            // big-endian long in the next table slot, and publishes keyTable and a fresh
            // five-entry decodedCache once offset reaches length.
            outer: while (true) {
                int start = offset;
                offset += 8;
                // ISO-8859-1 maps each character to exactly one byte, so eight characters always
                // make one eight-byte block.
                byte[] block = encoded.substring(start, offset).getBytes("ISO-8859-1");
                long[] target = table;
                int targetSlot = slot;
                slot++;
                // Packs the bytes big-endian, block[0] into bits 56-63 and block[7] into bits 0-7;
                // & 0xffL keeps a negative byte from sign-extending over the higher bits.
                long blockValue = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
                        | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                        | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
                int pass = -1;
                while (true) {
                    byte[] plain = cipher.doFinal(new byte[]{});
                    long value = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                            | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                            | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
                    // pass starts at -1, so the first block takes the default branch, which
                    // continues with the next block or, at the end of the text, resets encoded,
                    // length and offset; later blocks take case 0, which ends initialization once
                    // offset reaches length.
                    switch (pass) {
                        case 0:
                            target[targetSlot] = value;
                            if (offset >= length) {
                                keyTable = table;
                                decodedCache = new Integer[5];
                                break outer;
                            }
                            break;
                        default:
                            target[targetSlot] = value;
                            if (offset >= length) {
                                encoded = "";
                                length = ""
                                        .length();
                                offset = 0;
                                break;
                            }
                            continue outer;
                    }
                    int nextStart = offset;
                    offset += 8;
                    byte[] nextBlock = encoded.substring(nextStart, offset).getBytes("ISO-8859-1");
                    target = table;
                    targetSlot = slot;
                    slot++;
                    blockValue = (nextBlock[0] & 0xffL) << 56 | (nextBlock[1] & 0xffL) << 48 | (nextBlock[2] & 0xffL) << 40
                            | (nextBlock[3] & 0xffL) << 32 | (nextBlock[4] & 0xffL) << 24 | (nextBlock[5] & 0xffL) << 16
                            | (nextBlock[6] & 0xffL) << 8 | nextBlock[7] & 0xffL;
                    pass = 0;
                }
            }
        } catch (Throwable thrown) {
            // Lets a checked exception from the crypto calls leave unwrapped; class initialization
            // then reports any non-Error as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Only the low 15 bits of k1 help choose the slot, and the result must fall in 0..4 to index
     * keyTable and decodedCache. Once a slot has been decoded, later calls return the cached int.
     */
    private static int decodeKey(int k0, long k1) {
        int slot = k0 ^ (int)(k1 & 32767L) ^ 12180;

        if (decodedCache[slot] == null) {
            byte[] ekey = new byte[] {};
            long k = keyTable[slot];
            byte[] encbytes = new byte[] {};

            // Cipher objects are fetched per thread id so concurrent callers do not share one
            // Cipher's state.
            Long threadId = Thread.currentThread().getId();
            Object[] cipherData = (Object[])cipherByThread.get(threadId);

            byte[] keyBytes;

            try {
                if (cipherData == null) {
                    cipherData = new Object[3];
                    cipherData[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    cipherData[1] = SecretKeyFactory.getInstance("DES");
                    cipherData[2] = new IvParameterSpec(new byte[8]);
                    cipherByThread.put(threadId, cipherData);
                }

                DESKeySpec keySpec = new DESKeySpec(ekey);
                SecretKey key = ((SecretKeyFactory)cipherData[1]).generateSecret(keySpec);
                Cipher cipher = (Cipher)cipherData[0];
                // Reinitializing the stored Cipher on every decode resets its CBC chaining before
                // doFinal.
                cipher.init(Cipher.DECRYPT_MODE, key, (IvParameterSpec)cipherData[2]);
                keyBytes = cipher.doFinal(encbytes);
            } catch (Exception e) {
                // Checked crypto exceptions become a RuntimeException carrying the caught
                // exception as cause.
                throw new RuntimeException("", e);
            }

            int res = 0;

            // Only bytes 4 to 7 of the decrypted block form the result, big-endian: bytes 00 00 01
            // 02 there give 258.
            res = res | (int)(keyBytes[4] & 0xFF) << 24; res = res | (int)(keyBytes[5] & 0xFF) << 16; res = res | (int)(keyBytes[6] & 0xFF) << 8; res = res | (int)(keyBytes[7] & 0xFF) << 0; 

            decodedCache[slot] = res; 
        }

        return decodedCache[slot];
    }

    /**
     * Runs on the first call through a site. It decodes the value, then retargets the site to a
     * handle that ignores its int and long arguments and returns that constant, so later calls
     * through the same site skip decodeKey. args holds the two call arguments collected by
     * bootstrapSite.
     */
    private static int bootstrapDecodeInt(MethodHandles.Lookup handles$, MutableCallSite mcs, String name, final Object[] args) {
        int value = decodeKey((int)args[0], (long)args[1]);
        MethodHandle target = MethodHandles.dropArguments(MethodHandles.constant(int.class, value), 0, int.class, long.class);
        mcs.setTarget(target);

        return value;
    }

    /**
     * The handle from decodeBootstrap gets its trailing Object[] filled by asCollector from the
     * call's arguments and its first three parameters bound to the lookup, the new site and the
     * name. explicitCastArguments then adapts it to the site's exact type.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup handles$, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);

        try {
            MethodHandle target = MethodHandles.insertArguments(decodeBootstrap().asCollector(Object[].class, type.parameterCount()), 0, handles$, callSite, name);
            target = MethodHandles.explicitCastArguments(target, type); 
            callSite.setTarget(target);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + "" + name + "" + type.toString(), e);
        }
    }

    /**
     * Casting through an unchecked type parameter throws any Throwable, checked or not, without
     * declaring it; the RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Links a call site in cell 0 on first use and keeps the outcome, including a LinkageError,
     * which cr.get() then throws on this and every later call. invokeExact needs the target type
     * to be exactly (int, long)int, which CallSiteLinkage.site checks when linking; failures leave
     * unchanged through pass.
     */
    private static int decodeSite0(int c, long k) {
        CallSite cs;
        MethodHandle mh;

        CallSiteLinkage cr = CallSiteLinkage.cells.get(0);
        if (cr == null) {
            try {
                cr = CallSiteLinkage.keep(0, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeSiteType()), (LinkageError)null);
            } catch (LinkageError t) {
                cr = CallSiteLinkage.keep(0, (Object)null, t);
            }
        }
        
        try {
            cs = (CallSite)cr.get();
            mh = cs.getTarget();
            return (int)mh.invokeExact(c, k);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Looks up, once, a static method of this class with the type from siteBootstrapType and keeps
     * it in cell 1. A reflective failure becomes the matching LinkageError through failure and is
     * thrown again on each later call.
     */
    private static MethodHandle siteBootstrap() {
        CallSiteLinkage cr = CallSiteLinkage.cells.get(1);
        if (cr == null) {
            try {
                cr = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(NibbleArray.class, "", siteBootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException roe) {
                cr = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(roe));
            } catch (LinkageError er) {
                cr = CallSiteLinkage.keep(1, (Object)null, er);
            }
        }
        return (MethodHandle)cr.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same as decodeSite0, but with its own cell 2 and call site, so this use in get is bound to
     * its own constant.
     */
    private static int decodeSite1(int c, long k) {
        CallSite cs;
        MethodHandle mh;

        CallSiteLinkage cr = CallSiteLinkage.cells.get(2);
        if (cr == null) {
            try {
                cr = CallSiteLinkage.keep(2, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeSiteType()), (LinkageError)null);
            } catch (LinkageError t) {
                cr = CallSiteLinkage.keep(2, (Object)null, t);
            }
        }
        
        try {
            cs = (CallSite)cr.get();
            mh = cs.getTarget();
            return (int)mh.invokeExact(c, k);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern on cell 3.
     */
    private static int decodeSite2(int c, long k) {
        CallSite cs;
        MethodHandle mh;

        CallSiteLinkage cr = CallSiteLinkage.cells.get(3);
        if (cr == null) {
            try {
                cr = CallSiteLinkage.keep(3, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeSiteType()), (LinkageError)null);
            } catch (LinkageError t) {
                cr = CallSiteLinkage.keep(3, (Object)null, t);
            }
        }
        
        try {
            cs = (CallSite)cr.get();
            mh = cs.getTarget();
            return (int)mh.invokeExact(c, k);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern on cell 4, used for the index shift in set.
     */
    private static int decodeSite3(int c, long k) {
        CallSite cs;
        MethodHandle mh;

        CallSiteLinkage cr = CallSiteLinkage.cells.get(4);
        if (cr == null) {
            try {
                cr = CallSiteLinkage.keep(4, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeSiteType()), (LinkageError)null);
            } catch (LinkageError t) {
                cr = CallSiteLinkage.keep(4, (Object)null, t);
            }
        }
        
        try {
            cs = (CallSite)cr.get();
            mh = cs.getTarget();
            return (int)mh.invokeExact(c, k);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern on cell 5.
     */
    private static int decodeSite4(int c, long k) {
        CallSite cs;
        MethodHandle mh;

        CallSiteLinkage cr = CallSiteLinkage.cells.get(5);
        if (cr == null) {
            try {
                cr = CallSiteLinkage.keep(5, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeSiteType()), (LinkageError)null);
            } catch (LinkageError t) {
                cr = CallSiteLinkage.keep(5, (Object)null, t);
            }
        }
        
        try {
            cs = (CallSite)cr.get();
            mh = cs.getTarget();
            return (int)mh.invokeExact(c, k);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern on cell 6.
     */
    private static int decodeSite5(int c, long k) {
        CallSite cs;
        MethodHandle mh;

        CallSiteLinkage cr = CallSiteLinkage.cells.get(6);
        if (cr == null) {
            try {
                cr = CallSiteLinkage.keep(6, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeSiteType()), (LinkageError)null);
            } catch (LinkageError t) {
                cr = CallSiteLinkage.keep(6, (Object)null, t);
            }
        }
        
        try {
            cs = (CallSite)cr.get();
            mh = cs.getTarget();
            return (int)mh.invokeExact(c, k);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern on cell 7.
     */
    private static int decodeSite6(int c, long k) {
        CallSite cs;
        MethodHandle mh;

        CallSiteLinkage cr = CallSiteLinkage.cells.get(7);
        if (cr == null) {
            try {
                cr = CallSiteLinkage.keep(7, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeSiteType()), (LinkageError)null);
            } catch (LinkageError t) {
                cr = CallSiteLinkage.keep(7, (Object)null, t);
            }
        }
        
        try {
            cs = (CallSite)cr.get();
            mh = cs.getTarget();
            return (int)mh.invokeExact(c, k);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern on cell 8, the last call-site cell.
     */
    private static int decodeSite7(int c, long k) {
        CallSite cs;
        MethodHandle mh;

        CallSiteLinkage cr = CallSiteLinkage.cells.get(8);
        if (cr == null) {
            try {
                cr = CallSiteLinkage.keep(8, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeSiteType()), (LinkageError)null);
            } catch (LinkageError t) {
                cr = CallSiteLinkage.keep(8, (Object)null, t);
            }
        }
        
        try {
            cs = (CallSite)cr.get();
            mh = cs.getTarget();
            return (int)mh.invokeExact(c, k);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same lazy pattern as siteBootstrap, in cell 9, with a type that matches bootstrapDecodeInt's
     * parameters and int result.
     */
    private static MethodHandle decodeBootstrap() {
        CallSiteLinkage cr = CallSiteLinkage.cells.get(9);
        if (cr == null) {
            try {
                cr = CallSiteLinkage.keep(9, MethodHandles.lookup().findStatic(NibbleArray.class, "", decodeBootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException roe) {
                cr = CallSiteLinkage.keep(9, (Object)null, CallSiteLinkage.failure(roe));
            } catch (LinkageError er) {
                cr = CallSiteLinkage.keep(9, (Object)null, er);
            }
        }
        return (MethodHandle)cr.get();
    }

    private static MethodType decodeBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * One immutable record per cell, holding either the linked value or the LinkageError that
     * linking raised.
     */
    private static final class CallSiteLinkage {
        /**
         * Ten cells: 0 and 2 to 8 hold call sites, and 1 and 9 hold bootstrap method handles.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first stored record win; a thread that lost a race
            // gets the winner's record, so all callers see the same site or the same error.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] must be the requested MethodType; a result that is not a CallSite, or whose
         * target type differs, is rejected. Errors pass through, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first, invokes the handle, and passes its
         * result through identity of the class in args[2], which casts it to that type.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if ((handle.type().parameterCount() < (2)) || !(handle.type().parameterType((0)).equals(MethodHandles.Lookup.class)))
                    throw new BootstrapMethodError();

                MethodHandle target = MethodHandles.identity((Class)args[2]);
                Object result = handle.invokeWithArguments(args);
                result = target.invoke(result);

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error counterparts, any other reflective failure becomes
         * IncompatibleClassChangeError, and the cause is kept.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError)roe.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(roe.getMessage());
            }
            linkageError.initCause((roe.getCause() != null) ? roe.getCause() : roe);
            return linkageError;
        }

        /**
         * Same unchecked throw as rethrow, used by the decodeSite methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
