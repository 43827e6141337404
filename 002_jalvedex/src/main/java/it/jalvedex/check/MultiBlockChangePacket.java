/*
 * Reads and writes the body of a multi-block change packet on top of the PacketEvents wrapper
 * base, choosing the wire layout by server version. From 1.16 on, one long carries the chunk
 * position and each entry is a var-long handed to PackedBlockPos; before 1.16, chunk X and Z are
 * ints and each entry is a short followed by a var-int block id. The shift widths and masks used
 * by read and write come from the constantIntN and constantLongN helpers. Each helper links a
 * MutableCallSite once, and that site caches a value that decryptInt or decryptLong reads from
 * tables the static initializer fills, so class initialization must succeed before any packet is
 * handled. When StringTable.token() returns null, both read and write take a shortened path.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3i;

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

import org.jetbrains.annotations.Nullable;

/**
 * Passes itself as the type parameter of PacketWrapper so that copy receives this same class.
 */
public class MultiBlockChangePacket extends PacketWrapper<MultiBlockChangePacket> {
    /**
     * After a read of the older layout, Y is always 0, because only X and Z are on the wire there.
     */
    private Vector3i chunkPosition;
    /**
     * Boxed so that null can mean unset; getTrustEdges and write both treat null as false.
     */
    private Boolean trustEdges;
    /**
     * Held by reference. Setters, getters and copy all share the same array, and none of them
     * copies it.
     */
    private PackedBlockPos[] blocks;

    /**
     * Wraps an outgoing send event. The fields stay null until read() fills them.
     */
    public MultiBlockChangePacket(PacketSendEvent buffer) {
        super(buffer);
    }

    /**
     * Builds a packet to send. A null trustEdges is written as false on servers up to 1.19.4.
     */
    public MultiBlockChangePacket(Vector3i chunkPosition, @Nullable Boolean trustEdges, PackedBlockPos[] blocks) {
        super(PacketType.Play.Server.MULTI_BLOCK_CHANGE);
        this.chunkPosition = chunkPosition;
        this.trustEdges = trustEdges;
        this.blocks = blocks;
    }

    @Override
    public void read() {
        // Each helper call below XORs its own literal with this key, so the second argument it
        // receives depends on both keySeed and the per-call literal.
        long key = keySeed ^ 0x5812cda79e2L;
        String token = StringTable.token();
        // 1 selects the single-long layout; 0 selects the older int-pair layout.
        int newer = this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_16) ? 1 : 0;
        int chunkX;
        if (token == null) {
            // without a token the version flag itself is taken as the chunk X
            chunkX = newer;
        } else if (newer != 0) {
            // X uses an arithmetic right shift, so its sign survives. Y and Z are first shifted
            // left to drop the fields above them and then shifted right to sign-extend their own
            // bits.
            long pos = this.readLong();
            int x = (int) (pos >> constantInt0(31658, 0x49825d1f17f9601bL ^ key));
            int y = (int) (pos << constantInt1(6203, 0x2b3b3218638b838cL ^ key) >> constantInt2(16931, 0x32746a6e4bbfd997L ^ key));
            int z = (int) (pos << constantInt3(10124, 0x68182bcab8b53c30L ^ key) >> constantInt4(20540, 0x6d117e215fdecb8fL ^ key));
            this.chunkPosition = new Vector3i(x, y, z);
            // The edge flag is on the wire only up to 1.19.4. On newer servers the field keeps
            // whatever value it had before this read.
            if (this.serverVersion.isOlderThanOrEquals(ServerVersion.V_1_19_4)) this.trustEdges = this.readBoolean();
            // The var-int count sizes the array. A negative count makes the allocation throw
            // NegativeArraySizeException.
            this.blocks = new PackedBlockPos[this.readVarInt()];
            for (int i = 0; i < this.blocks.length; i++) {
                // Each var-long is decoded by PackedBlockPos relative to the chunk position just
                // read, so the chunk position must be set before this loop runs.
                this.blocks[i] = new PackedBlockPos(this.chunkPosition, this.readVarLong());
            }
            // Returning here skips the int-pair code below, which would otherwise read a chunk Z
            // that this layout does not contain.
            return;
        } else {
            // Older layout: chunk X is a plain 4-byte int, and chunk Z follows as the next int.
            chunkX = this.readInt();
        }
        // Reached by both the older layout and the no-token case. Y is fixed at 0 here.
        int chunkZ = this.readInt();
        this.chunkPosition = new Vector3i(chunkX, 0, chunkZ);
        this.blocks = new PackedBlockPos[this.readVarInt()];
        for (int i = 0; i < this.blocks.length; i++) {
            // The X and Z offsets are taken from the short by a shift and a mask, and Y by a mask
            // alone. Each offset is added to the chunk coordinate times 16: for chunkX 3 the base
            // is 48, so an offset of 5 gives world X 53.
            short t = this.readShort();
            int x = (chunkX << 4) + (t >> constantInt5(14664, 0x99aec890df1a2f5L ^ key) & constantInt6(12815, 0x74b05626133c29bfL ^ key));
            int y = t & constantInt7(3246, 0x5e695fb5d7d9710L ^ key);
            int z = (chunkZ << 4) + (t >> constantInt8(24347, 0x1ca14ac7f4c7c4aeL ^ key) & constantInt9(29023, 0x6cf954082293eae7L ^ key));
            // The block id var-int follows its short, so the two reads must stay in this order to
            // keep the stream aligned.
            int blockId = this.readVarInt();
            this.blocks[i] = new PackedBlockPos(blockId, x, y, z);
            // With no token the loop stops after the first entry. The remaining slots of blocks
            // stay null, and a count of 0 fills nothing.
            if (token == null) break;
        }
    }

    @Override
    public void write() {
        // Plays the same role as the key in read, with its own literal.
        long key = keySeed ^ 0x3ce729071880L;
        String token = StringTable.token();
        // Without a token the header, count and newer layout are all skipped, and only the entry
        // loop below runs.
        if (token != null) {
            if (this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_16)) {
                long pos = 0L;
                // getX() is widened to long with sign extension before the mask, so the mask trims
                // a negative coordinate down to its field width before the shift.
                pos |= (chunkPosition.getX() & constantLong10(18136, 0x421d4547a33ddf99L ^ key)) << constantInt11(20540, 0x6d1147475a03aaedL ^ key);
                pos |= (chunkPosition.getZ() & constantLong12(9616, 0x62a9d91684ca3cd3L ^ key)) << constantInt13(3619, 0x5d519b3c4454f4feL ^ key);
                // Because & binds tighter than |, Y is masked first and then ORed into the low
                // bits of the packed long.
                this.writeLong(pos | chunkPosition.getY() & constantLong14(22377, 0x40320f3b9846ce29L ^ key));
                // Writes false when trustEdges is null or false, matching getTrustEdges.
                if (this.serverVersion.isOlderThanOrEquals(ServerVersion.V_1_19_4)) this.writeBoolean(Boolean.TRUE.equals(this.trustEdges));
                this.writeVarInt(this.blocks.length);
                for (PackedBlockPos block : blocks) {
                    // Each entry supplies its own packed var-long through toLong.
                    this.writeVarLong(block.toLong());
                }
                // Returning here keeps the newer layout from also emitting the short-based entries
                // below.
                return;
            }
            // Older header: X and Z as ints. Y is not sent, which is why read sets it to 0.
            this.writeInt(chunkPosition.getX());
            this.writeInt(chunkPosition.getZ());

            this.writeVarInt(this.blocks.length);
        }
        // Reached by the older layout and by the no-token case, which writes the entries with no
        // header or count.
        for (PackedBlockPos block : blocks) {
            // Only the low bits of X and Z within the chunk are kept. Y is ORed in unmasked, so
            // callers must keep it inside its field, or it mixes with the X and Z bits.
            int x = block.getX() & constantInt15(29023, 0x6cf96d6e274e8b85L ^ key);
            int z = block.getZ() & constantInt16(29023, 0x6cf96d6e274e8b85L ^ key);
            // The cast to short keeps the low 16 bits of the combined value.
            short t = (short) (x << constantInt17(1928, 0x5720c83b30d47d58L ^ key)
                    | z << constantInt18(5594, 0x306dbe2e315def0eL ^ key) | block.getY());
            this.writeShort(t);
            // The block id is written after its short, in the order read expects.
            this.writeVarInt(block.getBlockId());
            // With no token, only the first block is written.
            if (token == null) break;
        }
    }

    @Override
    public void copy(MultiBlockChangePacket other) {
        // Copies references only. Both packets then share one blocks array, so changing an element
        // through either packet is visible in the other.
        this.chunkPosition = other.chunkPosition;
        this.trustEdges = other.trustEdges;
        this.blocks = other.blocks;
    }

    public Vector3i getChunkPosition() {
        return chunkPosition;
    }

    public void setChunkPosition(Vector3i chunkPosition) {
        this.chunkPosition = chunkPosition;
    }

    /**
     * Returns false for a null field as well as for an explicit false.
     */
    public boolean getTrustEdges() {
        return Boolean.TRUE.equals(trustEdges);
    }

    public void setTrustEdges(Boolean trustEdges) {
        this.trustEdges = trustEdges;
    }

    public PackedBlockPos[] getBlocks() {
        return blocks;
    }

    public void setBlocks(PackedBlockPos[] blocks) {
        this.blocks = blocks;
    }

    /**
     * Base value XORed with literals in read, write and the static initializer to form their keys.
     */
    private static final long keySeed = 98416356900369L;
    /**
     * Thirteen entries, filled by the static initializer and indexed by decryptInt.
     */
    private static final long[] primaryLongs;
    /**
     * Lazily filled per index by decryptInt. A non-null slot means that index is already resolved.
     */
    private static final Integer[] intCache;
    /**
     * Maps a thread id to that thread's cipher, key factory and IV, so each thread reuses its own
     * cipher objects.
     */
    private static final Map intCipherStates;
    /**
     * Three entries, filled by the second loop of the static initializer and indexed by
     * decryptLong.
     */
    private static final long[] secondaryLongs;
    /**
     * Lazily filled per index by decryptLong, in the same way as intCache.
     */
    private static final Long[] longCache;
    /**
     * Per-thread cipher state for decryptLong, kept apart from intCipherStates.
     */
    private static final Map longCipherStates;

    // Decodes the tables read by decryptInt and decryptLong
    static {
        // Any failure is passed on through rethrow, which turns it into an initialization error
        // for the class.
        try {
            intCipherStates = new HashMap(13);
            long ks = keySeed ^ 0x7bc27c1eecf7L;
            // DES in CBC mode without padding, with an all-zero 8-byte IV set below.
            Cipher dc = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] key = new byte[8];
            // The 8 key bytes are ks in big-endian order, with the top byte first.
            key[0] = (byte) (ks >>> 56);
            int k = 1;
            while (k < 8) {
                // Shifting left by k*8 and then right by 56 isolates the k-th byte from the top.
                // For k=1 this takes bits 55 to 48.
                key[k] = (byte) ((ks << (k * 8)) >>> 56);
                k++;
            }
            dc.init(Cipher.DECRYPT_MODE,
                skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Its size matches intCache, so every index decryptInt can use after its XORs must
            // fall in 0 to 12.
            long[] longCaches = new long[13];
            String cs = "";
            int keyCs = "".length();
            int i = 0;
            int slot = 0;
            // the table is filled from two strings, the second one after the first is used up
            boolean secondPart = false;
            // Each pass takes the next 8 characters. ISO-8859-1 maps each char to exactly one
            // byte, giving 8 bytes per slice.
            while (true) {
                byte[] enc = cs.substring(i, i += 8).getBytes("ISO-8859-1");
                // slot keeps counting across both parts, so entries from the second part follow
                // those of the first.
                int index = slot++;
                long encoded = ((long) (enc[0] & 0xff) << 56) |
                        ((long) (enc[1] & 0xff) << 48) |
                        ((long) (enc[2] & 0xff) << 40) |
                        ((long) (enc[3] & 0xff) << 32) |
                        ((long) (enc[4] & 0xff) << 24) |
                        ((long) (enc[5] & 0xff) << 16) |
                        ((long) (enc[6] & 0xff) << 8) |
                        ((long) (enc[7] & 0xff));
                // The first 8 bytes of the cipher output are packed big-endian into the current
                // slot.
                byte[] dec = dc.doFinal(new byte[0]);
                longCaches[index] = ((long) (dec[0] & 0xff) << 56) |
                        ((long) (dec[1] & 0xff) << 48) |
                        ((long) (dec[2] & 0xff) << 40) |
                        ((long) (dec[3] & 0xff) << 32) |
                        ((long) (dec[4] & 0xff) << 24) |
                        ((long) (dec[5] & 0xff) << 16) |
                        ((long) (dec[6] & 0xff) << 8) |
                        ((long) (dec[7] & 0xff));
                // When the current string is used up, the loop either ends, if the second part is
                // done, or restarts from index 0 on the second string.
                if (i >= keyCs) {
                    if (secondPart) {
                        break;
                    }
                    cs = "";
                    keyCs = "".length();
                    i = 0;
                    secondPart = true;
                }
            }
            // The table is published only after every slot is written.
            primaryLongs = longCaches;
            intCache = new Integer[13];
            longCipherStates = new HashMap(13);
            // A fresh cipher with the same derived key is used for the long table.
            dc = Cipher.getInstance("DES/CBC/NoPadding");
            skf = SecretKeyFactory.getInstance("DES");
            key = new byte[8];
            key[0] = (byte) (ks >>> 56);
            k = 1;
            while (k < 8) {
                key[k] = (byte) ((ks << (k * 8)) >>> 56);
                k++;
            }
            dc.init(Cipher.DECRYPT_MODE,
                skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Three slots, matching the size of longCache.
            long[] longCaches2 = new long[3];
            cs = "";
            keyCs = "".length();
            i = 0;
            slot = 0;
            // A do-while runs its body at least once before the length check.
            do {
                byte[] enc2 = cs.substring(i, i += 8).getBytes("ISO-8859-1");
                int index2 = slot++;
                long encoded2 = ((long) (enc2[0] & 0xff) << 56) |
                        ((long) (enc2[1] & 0xff) << 48) |
                        ((long) (enc2[2] & 0xff) << 40) |
                        ((long) (enc2[3] & 0xff) << 32) |
                        ((long) (enc2[4] & 0xff) << 24) |
                        ((long) (enc2[5] & 0xff) << 16) |
                        ((long) (enc2[6] & 0xff) << 8) |
                        ((long) (enc2[7] & 0xff));
                byte[] dec2 = dc.doFinal(new byte[0]);
                longCaches2[index2] = ((long) (dec2[0] & 0xff) << 56) |
                        ((long) (dec2[1] & 0xff) << 48) |
                        ((long) (dec2[2] & 0xff) << 40) |
                        ((long) (dec2[3] & 0xff) << 32) |
                        ((long) (dec2[4] & 0xff) << 24) |
                        ((long) (dec2[5] & 0xff) << 16) |
                        ((long) (dec2[6] & 0xff) << 8) |
                        ((long) (dec2[7] & 0xff));
            } while (i < keyCs);
            secondaryLongs = longCaches2;
            // Filled lazily by decryptLong.
            longCache = new Long[3];
        } catch (Throwable thrown) {
            // rethrow throws the original Throwable unchanged. The outer throw exists only to
            // satisfy the compiler.
            throw rethrow(thrown);
        }
    }

    /**
     * The call's first argument is turned into a table index by two XORs. The index must land
     * inside the 13-entry tables, or the array access throws. The result is cached, so each index
     * goes through the cipher only once.
     */
    private static int decryptInt(int i, long key) {
        // Only the low 15 bits of the key take part in the index.
        i ^= (int) (key & 0x7fff);
        i ^= 0x5c47;
        if (intCache[i] == null) {
            byte[] keyBytes = new byte[]{};
            long encoded = primaryLongs[i];
            byte[] data = {};
            // The thread id selects this thread's cipher state in intCipherStates.
            Long tid = Thread.currentThread().getId();
            Object[] state = (Object[]) intCipherStates.get(tid);
            try {
                // The state is created on the thread's first call and reused on later calls.
                if (state == null) {
                    state = new Object[3];
                    state[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    state[1] = SecretKeyFactory.getInstance("DES");
                    state[2] = new IvParameterSpec(new byte[8]);
                    intCipherStates.put(tid, state);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey key2 = ((SecretKeyFactory) state[1]).generateSecret(spec);
                Cipher dc = (Cipher) state[0];
                dc.init(Cipher.DECRYPT_MODE, key2, (IvParameterSpec) state[2]);
                data = dc.doFinal(data);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // Only bytes 4 to 7 are used, combined big-endian into the int.
            int result = ((data[4] & 255) << 24) | ((data[5] & 255) << 16) | ((data[6] & 255) << 8) | ((data[7] & 255));
            intCache[i] = (int) result;
        }
        return (int) intCache[i];
    }

    /**
     * Runs on the first call through a linked site. It computes the value, then retargets the site
     * to a constant handle that drops both arguments, so later calls return the value without
     * reaching decryptInt.
     */
    private static int bootstrapDecryptInt(MethodHandles.Lookup caller, MutableCallSite cs, String name, Object[] args) {
        int i = (int) ((Integer) args[0]);
        long key = (long) ((Long) args[1]);
        int value = decryptInt(i, key);
        // dropArguments makes the constant handle accept (int, long), keeping the site's type
        // unchanged.
        MethodHandle mh = MethodHandles.dropArguments(MethodHandles.constant(int.class, (int) value), 0, new Class[]{int.class, long.class});
        cs.setTarget(mh);
        return value;
    }

    /**
     * Creates the site for an int constant. Its first target collects the (int, long) arguments
     * into an Object[] and binds the lookup, the site itself and the name in front. That target
     * therefore calls the decrypting bootstrap, which then replaces it.
     */
    private static CallSite bootstrapIntSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle mh = decryptIntHandle();
            // asCollector gathers the trailing arguments into the Object[] expected by
            // bootstrapDecryptInt.
            mh = mh.asCollector(Object[].class, type.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, lookup, cs, name);
            // explicitCastArguments adapts the handle to the exact site type, so that invokeExact
            // with (int, long) returning int matches it.
            mh = MethodHandles.explicitCastArguments(mh, type);
            cs.setTarget(mh);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return cs;
    }

    /**
     * Works like decryptInt, but uses its own XOR literal and the three-entry tables, and it keeps
     * all 8 output bytes.
     */
    private static long decryptLong(int i, long key) {
        i ^= (int) (key & 0x7fff);
        i ^= 0x3fd0;
        if (longCache[i] == null) {
            byte[] keyBytes = new byte[]{};
            long encoded = secondaryLongs[i];
            byte[] data = {};
            Long tid = Thread.currentThread().getId();
            Object[] state = (Object[]) longCipherStates.get(tid);
            try {
                if (state == null) {
                    state = new Object[3];
                    state[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    state[1] = SecretKeyFactory.getInstance("DES");
                    state[2] = new IvParameterSpec(new byte[8]);
                    longCipherStates.put(tid, state);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey key2 = ((SecretKeyFactory) state[1]).generateSecret(spec);
                Cipher dc = (Cipher) state[0];
                dc.init(Cipher.DECRYPT_MODE, key2, (IvParameterSpec) state[2]);
                data = dc.doFinal(data);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // Combines all 8 bytes big-endian into the long.
            long result = (((long) data[0] & 255) << 56) | (((long) data[1] & 255) << 48) | (((long) data[2] & 255) << 40) | (((long) data[3] & 255) << 32) | (((long) data[4] & 255) << 24) | (((long) data[5] & 255) << 16) | (((long) data[6] & 255) << 8) | (((long) data[7] & 255));
            longCache[i] = (long) result;
        }
        return (long) longCache[i];
    }

    /**
     * The long counterpart of bootstrapDecryptInt: it relinks the site to a constant long after
     * the first call.
     */
    private static long bootstrapDecryptLong(MethodHandles.Lookup caller, MutableCallSite cs, String name, Object[] args) {
        int i = (int) ((Integer) args[0]);
        long key = (long) ((Long) args[1]);
        long value = decryptLong(i, key);
        MethodHandle mh = MethodHandles.dropArguments(MethodHandles.constant(long.class, (long) value), 0, new Class[]{int.class, long.class});
        cs.setTarget(mh);
        return value;
    }

    /**
     * The long counterpart of bootstrapIntSite, with its first target built from
     * decryptLongHandle.
     */
    private static CallSite bootstrapLongSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle mh = decryptLongHandle();
            mh = mh.asCollector(Object[].class, type.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, lookup, cs, name);
            mh = MethodHandles.explicitCastArguments(mh, type);
            cs.setTarget(mh);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return cs;
    }

    private static CheckException2 unwrap(CheckException2 thrown) {
        return thrown;
    }

    /**
     * Relies on generic erasure to throw any Throwable, checked or not, without declaring or
     * wrapping it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The (int, long) returning int shape shared by every constantIntN helper and its call site.
     */
    private static MethodType intConstantType() {
        return MethodType.methodType(int.class, new Class[]{int.class, long.class});
    }

    /**
     * Links a call site on first use and stores it in cell 0. A LinkageError from linking is
     * stored as well, so every later call rethrows it. invokeExact needs the exact (int, long)
     * returning int type, which the int cast and argument types provide.
     */
    private static int constantInt0(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                // keep may return a cell another thread stored first, and then that site is the
                // one used.
                link = CallSiteLinkage.keep(0, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            // pass throws the exception thrown by the target without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle used to create int sites. A lookup failure is turned into a
     * LinkageError by failure and cached, so later callers get the same error.
     */
    private static MethodHandle intSiteHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(MultiBlockChangePacket.class, "", siteBootstrapType());
                link = CallSiteLinkage.keep(1, value, null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * The (int, long) returning long shape for the constantLongN helpers.
     */
    private static MethodType longConstantType() {
        return MethodType.methodType(long.class, new Class[]{int.class, long.class});
    }

    /**
     * Same linking as constantInt0, but in cell 11, through the long site handle, and returning a
     * long that write uses as a mask.
     */
    private static long constantLong10(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(longSiteHandle(), MethodHandles.lookup(), "", longConstantType());
                link = CallSiteLinkage.keep(11, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            return (long) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme in cell 15. Cell numbers do not follow the method suffix, so any new helper
     * needs an unused cell among the 23.
     */
    private static int constantInt13(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(15);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(15, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(15, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as constantInt0, stored in cell 13.
     */
    private static int constantInt11(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(13);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(13, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(13, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Long variant in cell 16. It supplies the mask applied to Y in write.
     */
    private static long constantLong14(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(16);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(longSiteHandle(), MethodHandles.lookup(), "", longConstantType());
                link = CallSiteLinkage.keep(16, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(16, null, e);
            }
        }
        try {
            return (long) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 18. It takes the same seed and literal as constantInt15 but links and caches in its own
     * cell.
     */
    private static int constantInt16(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(18);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(18, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(18, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7. It supplies the mask applied after the X shift in the older read layout.
     */
    private static int constantInt6(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(7, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5. It supplies the right shift for Z in the newer read layout.
     */
    private static int constantInt4(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(5, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6. It supplies the X shift for the older read layout.
     */
    private static int constantInt5(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(6, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9. It supplies the Z shift for the older read layout.
     */
    private static int constantInt8(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(9, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10. It supplies the mask applied after the Z shift in the older read layout.
     */
    private static int constantInt9(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(10, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 2. It supplies the left shift applied to Y before its sign-extending right shift.
     */
    private static int constantInt1(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(2, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8. It supplies the mask that yields Y from the older short.
     */
    private static int constantInt7(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(8, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4. It supplies the left shift for Z in the newer read layout.
     */
    private static int constantInt3(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(4, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Long variant in cell 14. It supplies the mask for Z in write.
     */
    private static long constantLong12(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(14);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(longSiteHandle(), MethodHandles.lookup(), "", longConstantType());
                link = CallSiteLinkage.keep(14, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(14, null, e);
            }
        }
        try {
            return (long) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3. It supplies the right shift that sign-extends Y.
     */
    private static int constantInt2(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(3, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20. It supplies the Z shift inside the older write short.
     */
    private static int constantInt18(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(20);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(20, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(20, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 17. It supplies the mask for local X in the older write loop.
     */
    private static int constantInt15(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(17);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(17, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(17, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 19. It supplies the X shift inside the older write short.
     */
    private static int constantInt17(int seed, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(19);
        if (link == null) {
            try {
                Object value = CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intConstantType());
                link = CallSiteLinkage.keep(19, value, null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(19, null, e);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 21 caches the handle to the int decrypting bootstrap, which bootstrapIntSite adapts.
     * Failures are cached in the same way as in intSiteHandle.
     */
    private static MethodHandle decryptIntHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(21);
        if (link == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(MultiBlockChangePacket.class, "", decryptIntBootstrapType());
                link = CallSiteLinkage.keep(21, value, null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(21, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(21, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Cell 12 caches the handle used to create long sites. It has the same shape as the int handle
     * but is stored separately.
     */
    private static MethodHandle longSiteHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(12);
        if (link == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(MultiBlockChangePacket.class, "", siteBootstrapType());
                link = CallSiteLinkage.keep(12, value, null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(12, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(12, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * The (Lookup, String, MethodType) shape returning CallSite, matching bootstrapIntSite and
     * bootstrapLongSite.
     */
    private static MethodType siteBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Matches bootstrapDecryptInt. The three leading arguments are bound by insertArguments in
     * bootstrapIntSite.
     */
    private static MethodType decryptIntBootstrapType() {
        return MethodType.methodType(int.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    /**
     * Cell 22 caches the handle to the long decrypting bootstrap.
     */
    private static MethodHandle decryptLongHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(22);
        if (link == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(MultiBlockChangePacket.class, "", decryptLongBootstrapType());
                link = CallSiteLinkage.keep(22, value, null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(22, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(22, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Matches bootstrapDecryptLong.
     */
    private static MethodType decryptLongBootstrapType() {
        return MethodType.methodType(long.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    /**
     * An immutable cell holding either a linked value or the error from linking it, so that each
     * cell is resolved once per class.
     */
    private static final class CallSiteLinkage {
        final Object value;
        /**
         * Shared by all threads and sized for cells 0 to 22.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(23);
        final LinkageError error;

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored cell. Threads that race each build one,
            // but all of them return the same stored instance.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            // A cached failure is rethrown on every access rather than retried.
            if (error != null) throw this.error;
            return value;
        }

        /**
         * Calls a site bootstrap with (lookup, name, type). It rejects a result that is not a
         * CallSite or whose target type differs from the requested type in args[2].
         */
        static Object site(MethodHandle mh, Object... args) {
            try {
                Object value = mh.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                CallSite cs = (CallSite) value;
                if (!cs.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup. It passes the
         * result through an identity handle for the class in args[2], which casts the result to
         * that class.
         */
        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            error = new IncompatibleClassChangeError(e.getMessage());
            // Later checks override earlier ones, so IncompatibleClassChangeError remains only
            // when no specific type matches.
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The cause is the original cause when there is one, and the exception itself
            // otherwise.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the constant helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
