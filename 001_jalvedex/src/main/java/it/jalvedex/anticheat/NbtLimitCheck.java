/*
 * Caps the size of decoded NBT data. For each NBTDecodeEvent, the check looks up a child compound
 * of the root compound, then a list of compounds inside it, and denies the event when the list is
 * longer than maxListSize or when any entry's int array is longer than maxArrayLength; it reports
 * the measured sizes through handleViolation. Every tag name, config key, flag label and default
 * is produced by static helpers that DES-decrypt stored constants on first use and cache them.
 * Each helper links a MutableCallSite once through CallSiteLinkage, whose atomic cells share the
 * linked site, or its linkage error, across threads.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.NBTDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTIntArray;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Takes both limits from configuration in loadOptions and applies them in checkNbt, which
 * performCheck reaches after reordering its arguments and adjusting the key.
 */
public class NbtLimitCheck extends AbstractCheck<NBTDecodeEvent> {
    /**
     * Compared with a strict greater-than, so a list exactly at the limit passes: with 64, a list
     * of 64 entries is allowed and one of 65 is denied. It stays 0 until loadOptions runs, so any
     * non-empty list would be denied before then.
     */
    private long maxListSize;
    /**
     * Same strict comparison as maxListSize, applied to each entry's int array rather than to the
     * list itself.
     */
    private long maxArrayLength;

    /**
     * Only forwards to the superclass; both limits keep their zero defaults until loadOptions
     * fills them.
     */
    public NbtLimitCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    /**
     * Builds each config path from l1 and a decrypted key name, and passes a decrypted long as the
     * second argument to getLong. Each stringSite/longSite call pairs a fixed int with a key
     * derived from sd, and that pair selects the slot to decrypt.
     */
    @Override
    public void loadOptions() {
        // sd depends only on the static seed, so every call to loadOptions derives the same keys;
        // changing seed shifts every derived key and therefore the slot each helper decrypts.
        long sd = seed ^ 0xc300e44b1d3L;
        // The same l1 heads both paths, so the two limits are read under one common prefix and
        // differ only in their decrypted last part.
        long l1 = sd ^ 0x12b60861d41cL;
        this.maxListSize = this.getConfig(new Object[0]).getLong(buildPath(new Object[]{l1, stringSite0(20001, 0x13c3584fa0da52fL ^ sd)}), longSite1(2633, 0x14e10b1b9a717d9fL ^ sd));
        this.maxArrayLength = this.getConfig(new Object[0]).getLong(buildPath(new Object[]{l1, stringSite2(24615, 0x7e6471e86a540b2dL ^ sd)}), longSite3(9269, 0x3b1e307cd497d3e2L ^ sd));
    }


    /**
     * Expects lpx$args as {player, event, Long key}, which is the order performCheck builds; a
     * different order or a non-Long third element fails the casts with ClassCastException.
     */
    public CheckResult checkNbt(Object[] lpx$args) {
        ProtocolPlayer player = (ProtocolPlayer) lpx$args[0];
        NBTDecodeEvent event = (NBTDecodeEvent) lpx$args[1];
        long secret = (Long) lpx$args[2];
        // XOR with seed undoes part of the adjustment applied by callers; the result keys both the
        // flag labels and the tag names looked up below.
        secret = seed ^ secret;
        // l1 is sent as the first element to handleViolation, so it depends on the key handed in
        // by the caller.
        long l1 = secret ^ 0x76f04315163fL;
        // Each early ALLOW below is guarded by wrappers != null, so those shortcuts apply only
        // when wrapper data is present.
        PacketWrapper[] wrappers = PacketWrappers.getWrappers();
        NBT nbt = event.getNbt();
        // Absent or non-compound NBT has nothing this check measures, so it is let through.
        if (wrappers != null && (nbt == null || nbt.getType() != NBTType.COMPOUND)) return CheckResult.ALLOW;
        // Looks up a named child compound; when it is missing, the next line allows the event.
        NBTCompound compound = ((NBTCompound) nbt).getCompoundTagOrNull(stringSite4(22088, 0x760772d7c13b6e62L ^ secret));
        if (wrappers != null && compound == null) return CheckResult.ALLOW;
        // Reads a list of compounds under a second decrypted name; a missing list means there is
        // nothing to limit.
        NBTList<NBTCompound> innerElement = compound.getCompoundListTagOrNull(stringSite5(15106, 0x601b4bbf2bd4032aL ^ secret));
        if (wrappers != null && innerElement == null) return CheckResult.ALLOW;
        // Read once and reused both for the list-length test and as the list figure in either
        // flag.
        int size = innerElement.size();
        // a negative key or missing wrappers denies without flagging
        if (secret < 0L || wrappers == null) return CheckResult.DENY;
        // Example: with maxListSize 100 and 101 entries, the event is flagged with the size 101
        // and denied before any entry is inspected.
        if (size > this.maxListSize) {
            // The flag pairs a decrypted label with the list size, so the report shows the
            // measured length.
            FlagInfo flag = FlagInfo.of(stringSite6(21190, 0x169bfa91ac36ae8L ^ secret), size);
            // handleViolation receives {l1, event, flags}, with the flags wrapped in an array that
            // may hold more than one entry.
            this.handleViolation(new Object[]{ l1, event, new FlagInfo[]{ flag } });
            return CheckResult.DENY;
        }
        // Stops at the first entry whose array is too long; entries without the named tag, or with
        // a tag of another type, are skipped rather than denied.
        for (NBTCompound entry : innerElement.getTags()) {
            NBT temp = entry.getTagOrNull(stringSite7(1746, 0x7b53bd9e6dbfbefdL ^ secret));
            if (temp == null || temp.getType() != NBTType.INT_ARRAY) continue;
            NBTIntArray intArray = (NBTIntArray) temp;
            // Example: with maxArrayLength 256, an array of 300 ints triggers a flag that carries
            // both the list size and 300.
            if (intArray.getValue().length > this.maxArrayLength) {
                // Both figures are reported so the flag shows the list length next to the
                // offending array length.
                FlagInfo list = FlagInfo.of(stringSite8(30884, 0x762da26da7ef4088L ^ secret), size);
                FlagInfo array = FlagInfo.of(stringSite9(31411, 0x191d8e536ed7c298L ^ secret), intArray.getValue().length);
                this.handleViolation(new Object[]{ l1, event, new FlagInfo[]{ list, array } });
                return CheckResult.DENY;
            }
        }
        // Reached only when the list is within its limit and no entry's int array exceeds
        // maxArrayLength.
        return CheckResult.ALLOW;
    }

    /**
     * Returns true unconditionally for this check.
     */
    @Override
    public boolean isPreVia() {
        return true;
    }

    /**
     * Receives {player, Long key, event}, a different order from checkNbt, and repacks the values
     * before delegating.
     */
    @Override
    public CheckResult performCheck(Object[] lpx$args) {
        ProtocolPlayer _pl = (ProtocolPlayer) lpx$args[0];
        long _sec = (Long) lpx$args[1];
        NBTDecodeEvent _ev = (NBTDecodeEvent) lpx$args[2];
        // The key is XORed with a fixed value before checkNbt XORs it again with seed, so both
        // steps together determine the key checkNbt works with.
        return this.checkNbt(new Object[] { _pl, _ev, (Long) (_sec ^ 0x4d0a04a2c696L) });
    }

    // -------------------------------------------------------------------
    // String and long constants are stored DES-encrypted and decrypted
    // lazily through call sites.
    // -------------------------------------------------------------------
    private static final long seed = 133545074659627L; // base value mixed into every constant key
    /**
     * Holds the string slots after the class-level decryption; decryptString decrypts a slot again
     * with its own per-call key.
     */
    private static final String[] strings;
    /**
     * Lazy cache parallel to strings; a null slot means that index has not been decrypted yet.
     */
    private static final String[] decodedStrings;
    /**
     * Maps a thread id to that thread's {Cipher, SecretKeyFactory, IvParameterSpec}, so each
     * thread reuses its own cipher instance.
     */
    private static final java.util.Map cipherPerThread;
    /**
     * Filled once in the static block with two longs, one per slot.
     */
    private static final long[] longConstants;
    /**
     * Boxed cache for decryptLong; null marks a slot that has not been computed.
     */
    private static final Long[] longCache;
    /**
     * Same per-thread layout as cipherPerThread, but holding unpadded ciphers for 8-byte long
     * values.
     */
    private static final java.util.Map cipherPerThreadNoPad;

    static {
        // Any failure here is rethrown unchecked through rethrow, which makes class initialization
        // fail and leaves the class unusable.
        try {
            cipherPerThread = new HashMap<>(13);
            // The class-level key is derived from seed alone, so all slots share it.
            long key = seed ^ 0x7187F0EBEFBDL;
            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            // Splits the key into eight bytes, most significant first: a key of 0x0102030405060708
            // yields {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] arr = new byte[8];
            arr[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                arr[i] = (byte) (key << i * 8 >>> 56);
            }
            // Decrypts with an IV of eight zero bytes, the same IV used by every cipher set up in
            // this class.
            stringCipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(arr)), new IvParameterSpec(new byte[8]));
            // two blocks of length-prefixed chunks; the first chunk of each block has a fixed length
            String[] strs = new String[8];
            // kk is the next slot to fill, ii the read position, mask the length of the current
            // chunk and exit the end of the current block.
            int kk = 0;
            String jj = "";
            int exit = "".length();
            int mask = '\u0018';
            int ii = 0;
            boolean secondBlock = false;
            while (true) {
                String ksa = jj.substring(ii, ii + mask);
                // Each chunk is converted to bytes one char per byte through ISO-8859-1,
                // decrypted, decoded, and interned.
                strs[kk++] = decodeUtf8(stringCipher.doFinal(ksa.getBytes("ISO-8859-1"))).intern();
                ii += mask;
                if (ii < exit) {
                    // The char after a chunk gives the next chunk's length as its numeric value;
                    // for example, a char of value 24 means the next 24 chars form one chunk.
                    mask = jj.charAt(ii);
                    ii++;
                    continue;
                }
                if (secondBlock) {
                    break;
                }
                // Resets every cursor for the second block, whose first chunk has a fixed length
                // of 16.
                jj = "";
                exit = "".length();
                mask = '\u0010';
                ii = 0;
                secondBlock = true;
            }
            strings = strs;
            decodedStrings = new String[8];
            cipherPerThreadNoPad = new HashMap<>(13);
            // NoPadding needs input in whole 8-byte blocks, which fits one long per block.
            Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory skfL = SecretKeyFactory.getInstance("DES");
            byte[] arrL = new byte[8];
            arrL[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                arrL[i] = (byte) (key << i * 8 >>> 56);
            }
            longCipher.init(Cipher.DECRYPT_MODE, skfL.generateSecret(new DESKeySpec(arrL)), new IvParameterSpec(new byte[8]));
            long[] longConstantsa = new long[2];
            int slotCount = 0;
            String longData = "";
            int longExit = "".length();
            int end = 0;
            // Consumes eight chars per pass, one slot per pass, until longExit is reached.
            do {
                int start = end;
                end += 8;
                byte[] bArray = longData.substring(start, end).getBytes("ISO-8859-1");
                int slot = slotCount++;
                long encrypted = (bArray[0] & 0xFFL) << 56 | (bArray[1] & 0xFFL) << 48 | (bArray[2] & 0xFFL) << 40 | (bArray[3] & 0xFFL) << 32 | (bArray[4] & 0xFFL) << 24 | (bArray[5] & 0xFFL) << 16 | (bArray[6] & 0xFFL) << 8 | bArray[7] & 0xFFL;
                byte[] plain = longCipher.doFinal(new byte[]{});
                // Packs the first eight plaintext bytes big-endian into the slot, the reverse of
                // the byte split used for keys.
                longConstantsa[slot] = (plain[0] & 0xFFL) << 56 | (plain[1] & 0xFFL) << 48 | (plain[2] & 0xFFL) << 40 | (plain[3] & 0xFFL) << 32 | (plain[4] & 0xFFL) << 24 | (plain[5] & 0xFFL) << 16 | (plain[6] & 0xFFL) << 8 | plain[7] & 0xFFL;
            } while (end < longExit);
            longConstants = longConstantsa;
            // The cache is sized to match longConstants, so decryptLong indexes both arrays alike.
            longCache = new Long[2];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars; the output is never longer
     * than the input, so the array is trimmed to o at the end.
     */
    private static String decodeUtf8(byte[] b) {
        char[] out = new char[b.length];
        int o = 0;
        int i = 0;
        for (int l = b.length; i < l; ) {
            int c = 0xFF & b[i];
            // Bytes below 0xC0 are copied as they are, including stray continuation bytes in 0x80
            // to 0xBF.
            if (c < 0xC0) {
                out[o++] = (char) c;
            } else if (c < 0xE0) {
                // Example: the bytes C3 A9 give ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) = 0xC0 | 0x29
                // = 0xE9.
                char c2 = (char) ((c & 0x1F) << 6);
                c2 |= (char) (b[++i] & 0x3F);
                out[o++] = c2;
            } else if (i < l - 2) {
                char c3 = (char) ((c & 0x0F) << 12);
                c3 |= (char) ((b[++i] & 0x3F) << 6);
                c3 |= (char) (b[++i] & 0x3F);
                out[o++] = c3;
            }
            i++;
        }
        return new String(out, 0, o);
    }

    /**
     * The seed parameter hides the static field, so the DES key comes from the caller's value; the
     * result is cached per index, and later calls return it without decrypting.
     */
    private static String decryptString(int idx, long seed) {
        try {
            // Only the low 15 bits of seed count: for example, idx 5 with low bits 0x4BF7 gives 5
            // ^ 0x4BF7 ^ 0x4BF2 = 0. An index outside 0 to 7 throws
            // ArrayIndexOutOfBoundsException, which the outer catch rethrows.
            int index = idx ^ (int) (seed & 0x7FFF) ^ 0x4BF2;
            if (decodedStrings[index] == null) {
                Object[] cipherState;
                try {
                    // Keyed by thread id because Cipher.init and doFinal change the instance's
                    // state.
                    Long tid = Thread.currentThread().getId();
                    cipherState = (Object[]) cipherPerThread.get(tid);
                    if (cipherState == null) {
                        cipherState = new Object[]{
                                javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                javax.crypto.SecretKeyFactory.getInstance("DES"),
                                new javax.crypto.spec.IvParameterSpec(new byte[8])
                        };
                        cipherPerThread.put(tid, cipherState);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                // Same big-endian byte split as in the static block, but applied to this call's
                // seed.
                byte[] arr = new byte[8];
                arr[0] = (byte) (seed >>> 56);
                for (int i = 1; i < 8; i++) {
                    arr[i] = (byte) (seed << i * 8 >>> 56);
                }
                javax.crypto.spec.DESKeySpec ks = new javax.crypto.spec.DESKeySpec(arr);
                javax.crypto.SecretKey skey = (javax.crypto.SecretKey) ((javax.crypto.SecretKeyFactory) cipherState[1]).generateSecret(ks);

                ((javax.crypto.Cipher) cipherState[0]).init(javax.crypto.Cipher.DECRYPT_MODE, skey, (javax.crypto.spec.IvParameterSpec) cipherState[2]);
                // ISO-8859-1 turns each char back into a single byte, undoing the char-per-byte
                // storage.
                byte[] stra = strings[index].getBytes("ISO-8859-1");
                String descr = decodeUtf8(((javax.crypto.Cipher) cipherState[0]).doFinal(stra));
                decodedStrings[index] = descr;
            }
            return decodedStrings[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Serves as the first target of a string call site: it decrypts once, then retargets the site
     * to a constant handle that ignores the (int, long) arguments, so later calls skip decryption.
     */
    private static Object bootstrapStringConstant(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, java.lang.String verificationValue, Object[] objects) {
        String str = decryptString(((Integer) objects[0]).intValue(), ((Long) objects[1]).longValue());
        java.lang.invoke.MethodHandle mh = java.lang.invoke.MethodHandles.constant(java.lang.String.class, str);
        site.setTarget(java.lang.invoke.MethodHandles.dropArguments(mh, 0, java.lang.Integer.TYPE, java.lang.Long.TYPE));
        return str;
    }

    /**
     * Creates a site of the requested type whose initial target collects the call's arguments into
     * an Object[] and prepends lookup, the site itself and name; a call (5, k) thus becomes a call
     * with (lookup, site, name, {5, k}).
     */
    private static java.lang.invoke.CallSite bootstrapStringSite(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type) {
        java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(type);
        try {
            java.lang.invoke.MethodHandle mh = stringConstantHandle();
            java.lang.invoke.MethodHandle fallback = mh.asCollector(Object[].class, type.parameterCount());
            java.lang.invoke.MethodHandle target = java.lang.invoke.MethodHandles.insertArguments(fallback, 0, lookup, site, name);
            // Adapts the Object result and the boxed arguments to the exact call-site type, as
            // MutableCallSite.setTarget requires.
            target = java.lang.invoke.MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return site;
    }

    /**
     * Uses the same index scheme as decryptString with a different fixed mask, caches each slot in
     * longCache, and keeps unpadded ciphers per thread.
     */
    private static long decryptLong(int idx, long seed) {
        int index = idx ^ (int) (seed & 0x7FFF) ^ 0x572E;
        if (longCache[index] == null) {
            byte[] values = new byte[0];
            long maskLongValue = longConstants[index];
            byte[] bArray = new byte[0];
            java.lang.Long tid = Thread.currentThread().getId();
            java.lang.Object[] cstate = (java.lang.Object[]) cipherPerThreadNoPad.get(tid);
            try {
                if (cstate == null) {
                    cstate = new java.lang.Object[] {
                            javax.crypto.Cipher.getInstance("DES/CBC/NoPadding"),
                            javax.crypto.SecretKeyFactory.getInstance("DES"),
                            new javax.crypto.spec.IvParameterSpec(new byte[8])
                    };
                    cipherPerThreadNoPad.put(tid, cstate);
                }
                javax.crypto.spec.DESKeySpec lds = new javax.crypto.spec.DESKeySpec(values);
                javax.crypto.SecretKey lky = (javax.crypto.SecretKey) ((javax.crypto.SecretKeyFactory) cstate[1]).generateSecret(lds);
                ((javax.crypto.Cipher) cstate[0]).init(javax.crypto.Cipher.DECRYPT_MODE, lky, (javax.crypto.spec.IvParameterSpec) cstate[2]);
                bArray = ((javax.crypto.Cipher) cstate[0]).doFinal(bArray);
            } catch (Exception exc) {
                throw new RuntimeException("", exc);
            }
            // Packs the first eight output bytes big-endian into one long.
            long l2 = (bArray[0] & 0xFFL) << 56
                    | (bArray[1] & 0xFFL) << 48
                    | (bArray[2] & 0xFFL) << 40
                    | (bArray[3] & 0xFFL) << 32
                    | (bArray[4] & 0xFFL) << 24
                    | (bArray[5] & 0xFFL) << 16
                    | (bArray[6] & 0xFFL) << 8
                    | bArray[7] & 0xFFL;
            longCache[index] = l2;
        }
        return longCache[index];
    }

    /**
     * Long counterpart of bootstrapStringConstant: computes the value once, then retargets the
     * site to a constant that drops both arguments.
     */
    private static long bootstrapLongConstant(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, java.lang.String verificationValue, Object[] objects) {
        long l = decryptLong(((Integer) objects[0]).intValue(), ((Long) objects[1]).longValue());
        java.lang.invoke.MethodHandle mh = java.lang.invoke.MethodHandles.constant(java.lang.Long.TYPE, l);
        site.setTarget(java.lang.invoke.MethodHandles.dropArguments(mh, 0, java.lang.Integer.TYPE, java.lang.Long.TYPE));
        return l;
    }

    /**
     * Same linkage as bootstrapStringSite, with the long-returning constant handle as the fallback
     * target.
     */
    private static java.lang.invoke.CallSite bootstrapLongSite(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type) {
        java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(type);
        try {
            java.lang.invoke.MethodHandle mh = longConstantHandle();
            java.lang.invoke.MethodHandle fallback = mh.asCollector(Object[].class, type.parameterCount());
            java.lang.invoke.MethodHandle target = java.lang.invoke.MethodHandles.insertArguments(fallback, 0, lookup, site, name);
            target = java.lang.invoke.MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return site;
    }

    /**
     * Throws any Throwable without declaring it, since the cast to T is unchecked; the
     * RuntimeException return type only lets callers write throw rethrow(t), and the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Memo cells for the linking helpers, one per index from 0 to 13. Each cell holds either a
     * linked value or the LinkageError that linking produced.
     */
    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray cells = new java.util.concurrent.atomic.AtomicReferenceArray(14);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet against null lets the first writer win; the method returns whatever the
         * cell holds, so threads that race each use the same link.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            Object val = new CallSiteLinkage(value, error);
            cells.compareAndSet(index, null, val);
            return (CallSiteLinkage) cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with {lookup, name, type} and accepts the result only if it is a
         * CallSite whose target type equals the requested type in objects[2]. Errors pass through;
         * anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... objects) {
            try {
                Object result = bootstrap.invokeWithArguments(objects);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                MethodType mt = ((CallSite) result).getTarget().type();
                if (!mt.equals(objects[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... objects) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                MethodHandle mh = MethodHandles.identity((Class<?>) objects[2]);
                Object result = bootstrap.invokeWithArguments(objects);
                return mh.invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause unchanged; otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their matching errors, falls back to
         * IncompatibleClassChangeError, and attaches the original cause or, if there is none, the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            Throwable cause = err.getCause();
            if (cause instanceof LinkageError) return (LinkageError) cause;
            LinkageError link = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) link = new IllegalAccessError(err.getMessage());
            if (err instanceof NoSuchMethodException) link = new NoSuchMethodError(err.getMessage());
            if (err instanceof NoSuchFieldException) link = new NoSuchFieldError(err.getMessage());
            link.initCause(err.getCause() == null ? err : err.getCause());
            return link;
        }

        /**
         * Unchecked rethrow used for the Throwable that invokeExact may raise.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T { throw (T) err; }
    }

    /**
     * On first use, it links a site through the handle from stringSiteHandle and stores the site
     * in cell 0; each later call reuses that site.
     */
    private static String stringSite0(int arg0, long arg1) {
        /*0*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                MethodHandle mh = stringSiteHandle();
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(mh, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(0, null, err);

            }
        }
        try {
            // invokeExact requires the call's symbolic type to match (int, long)String exactly,
            // which is why the result is cast to String.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches in cell 1 the bootstrap handle shared by every string site, converting reflective
     * failures into LinkageErrors through failure.
     */
    private static MethodHandle stringSiteHandle() {
        /*1*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(NbtLimitCheck.class, "", callSiteType());
                link = CallSiteLinkage.keep(1, mh, null);
            } catch (ReflectiveOperationException err) {

                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));

            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(1, null, err);

            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * The standard bootstrap shape: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The exact type every string site is linked to and invoked with.
     */
    private static MethodType stringDecryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Long counterpart of stringSite0, stored in cell 2; the (long) cast keeps the invokeExact
     * type exact.
     */
    private static long longSite1(int arg0, long arg1) {
        /*2*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                MethodHandle mh = longSiteHandle();
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(mh, MethodHandles.lookup(), "", longDecryptType()), null);
            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(2, null, err);

            }
        }
        try {
            return (long) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches in cell 3 the bootstrap handle for long sites, found with the same bootstrap shape.
     */
    private static MethodHandle longSiteHandle() {
        /*3*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(NbtLimitCheck.class, "", callSiteType());
                link = CallSiteLinkage.keep(3, mh, null);
            } catch (ReflectiveOperationException err) {

                link = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(err));

            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(3, null, err);

            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * The exact type every long site is linked to and invoked with.
     */
    private static MethodType longDecryptType() {
        return MethodType.methodType(long.class, int.class, long.class);
    }

    /**
     * Same as stringSite0, but with its own site in cell 4.
     */
    private static String stringSite2(int arg0, long arg1) {
        /*4*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                MethodHandle mh = stringSiteHandle();
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(mh, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(4, null, err);

            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same as longSite1, but with its own site in cell 5.
     */
    private static long longSite3(int arg0, long arg1) {
        /*5*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                MethodHandle mh = longSiteHandle();
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(mh, MethodHandles.lookup(), "", longDecryptType()), null);
            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(5, null, err);

            }
        }
        try {
            return (long) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same as stringSite0, with its site in cell 6.
     */
    private static String stringSite4(int arg0, long arg1) {
        /*6*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                MethodHandle mh = stringSiteHandle();
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(mh, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(6, null, err);

            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same as stringSite0, with its site in cell 7.
     */
    private static String stringSite5(int arg0, long arg1) {
        /*7*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                MethodHandle mh = stringSiteHandle();
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(mh, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(7, null, err);

            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same as stringSite0, with its site in cell 8.
     */
    private static String stringSite6(int arg0, long arg1) {
        /*8*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                MethodHandle mh = stringSiteHandle();
                link = CallSiteLinkage.keep(8, CallSiteLinkage.site(mh, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(8, null, err);

            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same as stringSite0, with its site in cell 9.
     */
    private static String stringSite7(int arg0, long arg1) {
        /*9*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(9);
        if (link == null) {
            try {
                MethodHandle mh = stringSiteHandle();
                link = CallSiteLinkage.keep(9, CallSiteLinkage.site(mh, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(9, null, err);

            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same as stringSite0, with its site in cell 10.
     */
    private static String stringSite8(int arg0, long arg1) {
        /*10*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(10);
        if (link == null) {
            try {
                MethodHandle mh = stringSiteHandle();
                link = CallSiteLinkage.keep(10, CallSiteLinkage.site(mh, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(10, null, err);

            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same as stringSite0, with its site in cell 11.
     */
    private static String stringSite9(int arg0, long arg1) {
        /*11*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(11);
        if (link == null) {
            try {
                MethodHandle mh = stringSiteHandle();
                link = CallSiteLinkage.keep(11, CallSiteLinkage.site(mh, MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(11, null, err);

            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches in cell 12 the fallback handle that bootstrapStringSite installs as each string
     * site's first target.
     */
    private static MethodHandle stringConstantHandle() {
        /*12*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(12);
        if (link == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(NbtLimitCheck.class, "", constantType());
                link = CallSiteLinkage.keep(12, mh, null);
            } catch (ReflectiveOperationException err) {

                link = CallSiteLinkage.keep(12, null, CallSiteLinkage.failure(err));

            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(12, null, err);

            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Matches the parameters of bootstrapStringConstant: lookup, the site to retarget, a name and
     * the collected arguments.
     */
    private static MethodType constantType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class);
    }

    /**
     * Caches in cell 13 the fallback handle that bootstrapLongSite installs, returning long rather
     * than Object.
     */
    private static MethodHandle longConstantHandle() {
        /*13*/CallSiteLinkage link = (CallSiteLinkage) CallSiteLinkage.cells.get(13);
        if (link == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(NbtLimitCheck.class, "", longConstantType());
                link = CallSiteLinkage.keep(13, mh, null);
            } catch (ReflectiveOperationException err) {

                link = CallSiteLinkage.keep(13, null, CallSiteLinkage.failure(err));

            } catch (LinkageError err) {

                link = CallSiteLinkage.keep(13, null, err);

            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * The same parameter list as constantType, with a primitive long return matching
     * bootstrapLongConstant.
     */
    private static MethodType longConstantType() {
        return MethodType.methodType(long.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class);
    }
}
