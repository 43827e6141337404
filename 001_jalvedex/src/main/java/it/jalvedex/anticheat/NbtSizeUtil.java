/*
 * Works out a rough byte size for the NBT data on an item, searches NBT trees for a substring, and
 * skips, releases or closes Netty buffers and channels. Every public method takes one Object[] of
 * arguments; most also take a long that is XORed with the class seed, and the result sets the sign
 * checks on each branch and the keys handed to nested calls. The size walk goes down through
 * compounds and lists with a depth counter. Its limit, two sizes and two error messages come from
 * lazily linked MutableCallSites. Each site decrypts a DES table slot once, caches it, and then
 * rebinds itself to a constant. Branches also depend on WrapperHolder.getWrappers(), which each
 * method reads once when it starts.
 */
package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTByte;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTByteArray;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTDouble;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTFloat;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTInt;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTIntArray;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTLong;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTLongArray;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTShort;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class NbtSizeUtil {
    /**
     * Seed that every public method XORs into its incoming key before using it.
     */
    private static final long sed;
    /**
     * Strings decrypted once in the static initializer; decryptString decrypts each entry a second
     * time with a key supplied by the call.
     */
    private static final String[] encryptedStrings;
    /**
     * Cache of second-stage plaintexts, with the same slots as encryptedStrings; a null entry
     * means the slot has not been decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Raw map from a thread id (boxed long) to that thread's Cipher, key factory and IV triple for
     * string decryption.
     */
    private static final Map stringCiphers;
    /**
     * Per-slot 64-bit values built at class load, read by decryptInt through the slot it computes.
     */
    private static final long[] leys;
    /**
     * Cache of decrypted ints, one per slot of leys; a null entry means the slot has not been
     * computed yet.
     */
    private static final Integer[] decInts;
    /**
     * Same per-thread cipher cache as stringCiphers, but for the unpadded int cipher.
     */
    private static final Map intCiphers;

    static {
        try {
            sed = 0x2b214f58a759L;
            stringCiphers = new HashMap<>(13);
            // The init key is a fixed function of the seed, so changing sed also changes what the
            // tables below decrypt to.
            long key = sed ^ 0x1f6b5cf5ec6cL;

            // PKCS5 padding lets the ciphertext records have plaintexts of any length, while the
            // int table below uses NoPadding because its blocks are exactly 8 bytes.
            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory stringKeyFactory = SecretKeyFactory.getInstance("DES");

            // 8 bytes lunghi
            byte[] stringKeyBytes = new byte[8];
            // Splits the long big-endian, top byte first. For example, with key 0x0102030405060708
            // and i = 1, shifting left 8 gives 0x0203040506070800, and >>> 56 leaves 0x02.
            stringKeyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                stringKeyBytes[i] = (byte) ((key << i * 8) >>> 56);

            stringCipher.init(Cipher.DECRYPT_MODE, stringKeyFactory.generateSecret(new DESKeySpec(stringKeyBytes)),
                    new IvParameterSpec(new byte[8]));

            // Holds two entries, so the records must decode to at most two strings or the store
            // below goes out of bounds.
            String[] decoded = new String[2];
            int count = 0;
            String encoded = "";
            int encodedLength = ""
                    .length();
            // Each record is a length char followed by that many ciphertext chars. The first
            // length is fixed at '(' (40), and each later length is read from the char just after
            // the previous record.
            char chunkLength = '(';
            int index = -1;
            while (true) {
                index++;
                // ISO-8859-1 maps each char 0–255 to exactly one byte, so ciphertext kept in a
                // String comes back byte for byte. intern() makes equal decrypted strings share
                // one instance.
                String value = decodeModifiedUtf8(stringCipher.doFinal(
                        encoded.substring(index, index + chunkLength).getBytes("ISO-8859-1"))).intern();
                decoded[count++] = value;
                // The index advances past the record and lands on the next length char. The loop
                // stops once it reaches the end of the data.
                if ((index += chunkLength) >= encodedLength)
                    break;
                chunkLength = encoded.charAt(index);
            }
            encryptedStrings = decoded;
            // Sized to match encryptedStrings so that one slot index works for both arrays.
            decryptedStrings = new String[2];
            intCiphers = new HashMap<>(13);

            // NoPadding needs input in whole 8-byte DES blocks, which matches the fixed 8-char
            // groups read below.
            Cipher intCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory intKeyFactory = SecretKeyFactory.getInstance("DES");

            // 8 bytes lunghi
            byte[] intKeyBytes = new byte[8];
            intKeyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                intKeyBytes[i] = (byte) ((key << i * 8) >>> 56);

            intCipher.init(Cipher.DECRYPT_MODE, intKeyFactory.generateSecret(new DESKeySpec(intKeyBytes)),
                    new IvParameterSpec(new byte[8]));

            // Holds three slots, so the key data must hold at most three 8-char groups.
            long[] keys = new long[3];
            int slotCount = 0;
            String encodedKeys = "";
            int encodedKeysLength = "".length();
            int position = 0;
            // A do-while runs the body once before checking the length, so at least one 8-char
            // group is read.
            do {
                int start = position;
                position += 8;
                byte[] bytes = encodedKeys.substring(start, position).getBytes("ISO-8859-1");
                int slot = slotCount++;
                // Packs the 8 bytes big-endian, with the first byte as the highest.
                long packed = (bytes[0] & 0xFFL) << 56 | (bytes[1] & 0xFFL) << 48 | (bytes[2] & 0xFFL) << 40
                        | (bytes[3] & 0xFFL) << 32 | (bytes[4] & 0xFFL) << 24 | (bytes[5] & 0xFFL) << 16
                        | (bytes[6] & 0xFFL) << 8 | bytes[7] & 0xFFL;
                byte[] decrypted = intCipher.doFinal(new byte[]{});
                // Reassembles the 8 decrypted bytes into one long in the same big-endian order.
                keys[slot] = (decrypted[0] & 0xFFL) << 56 | (decrypted[1] & 0xFFL) << 48
                        | (decrypted[2] & 0xFFL) << 40 | (decrypted[3] & 0xFFL) << 32
                        | (decrypted[4] & 0xFFL) << 24 | (decrypted[5] & 0xFFL) << 16
                        | (decrypted[6] & 0xFFL) << 8 | decrypted[7] & 0xFFL;
            } while (position < encodedKeysLength);
            leys = keys;
            decInts = new Integer[3];
        } catch (Throwable t) {
            // rethrow sends the original throwable out unchanged. Because this is a static
            // initializer, the JVM reports non-Error failures as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    private NbtSizeUtil() {
    }

    /**
     * Sums, over each entry, the UTF-8 byte length of the entry's name plus the size of its value
     * from computeTagSize. A null or empty compound gives 0.
     */
    public static int computeCompoundSize(Object[] args) {
        NBTCompound compound = (NBTCompound) args[0];
        long key = (Long) args[1];
        int depth = (Integer) args[2];
        // Undoes the caller's masking. Because computeTagSize passes key ^ sed ^ 0x57e0e529e63 and
        // this method XORs that mask in again for tagKey, a value tag gets back the raw key its
        // parent compound received.
        key = sed ^ key;
        long tagKey = key ^ 0x57e0e529e63L;
        PacketWrapper[] wrappers = WrapperHolder.getWrappers();
        try {
            if (compound == null)
                return 0;
        } catch (RuntimeException e) {
            // identity returns its argument, so this rethrows the same exception object.
            throw identity(e);
        }

        int size = 0;
        int total;
        for (Map.Entry<String, NBT> entry : compound
                .getTags()
                .entrySet()) {
            size += entry
                    .getKey()
                    .getBytes(StandardCharsets.UTF_8).length;
            // When the key is negative, only entry names are counted and value sizes are left out.
            if (key >= 0L) {
                NBT value = entry
                        .getValue();
                total = size + computeTagSize(new Object[]{value, tagKey, depth});
                // With wrappers null the method returns after the first entry: its name length
                // plus its value size.
                if (wrappers == null)
                    return total;
                size = total;
            }
            if (wrappers == null)
                break;
        }

        total = size;
        return total;
    }

    /**
     * Returns a size for one tag according to its type. A compound goes to computeCompoundSize, a
     * list sums its children, fixed-width numbers use their byte width, arrays multiply length by
     * element width, and strings count UTF-8 bytes.
     */
    public static int computeTagSize(Object[] args) {
        NBT tag = (NBT) args[0];
        long key = (Long) args[1];
        int depth = (Integer) args[2];
        key = sed ^ key;
        // This mask equals sed, and key has already been XORed with sed, so listKey is exactly the
        // raw args[1]: list children get the same argument key as the list itself.
        long listKey = key ^ 0x2b214f58a759L;
        long compoundKey = key ^ 0x57e0e529e63L;
        PacketWrapper[] wrappers = WrapperHolder.getWrappers();

        // Each step tests the type found by the previous step, then checks the next type
        int flag = depth;
        if (wrappers != null) {
            // The depth check runs before any recursion. Depth grows by one for each compound or
            // list level, starting at 0 from computeItemNbtSize. For example, the tags of a
            // compound nested inside the item's root compound are checked at depth 1.
            if (depth >= linkedIntA(1847, 0x234c5fbc362e10beL ^ key))
                throw new RuntimeException(linkedStringA(7919, 0x76ec6459d561408aL ^ key));
            flag = tag instanceof NBTCompound ? 1 : 0;
        }

        if (key >= 0L && wrappers != null) {
            if (flag != 0)
                return computeCompoundSize(new Object[]{(NBTCompound) tag, compoundKey, depth + 1});
            flag = tag instanceof NBTList ? 1 : 0;
        }

        if (key >= 0L && wrappers != null) {
            if (flag != 0) {
                int sum = 0;
                int total;
                elements:
                for (Object element : ((NBTList) tag).getTags()) {
                    // Once wrappers is non-null, continue elements moves to the next child after
                    // it is counted. Children are added only when key is strictly positive.
                    do {
                        NBT child = (NBT) element;
                        if (key > 0L) {
                            total = sum + computeTagSize(new Object[]{child, listKey, depth + 1});
                            if (wrappers == null)
                                return total;
                            sum = total;
                        }
                        if (wrappers != null)
                            continue elements;
                        element = new String[4];
                    } while (key < 0L);
                    PacketWrapper.JJ((String[]) element);
                    break;
                }
                // Only the children's sizes are summed; the list itself adds no bytes, and an
                // empty list gives 0.
                total = sum;
                return total;
            }
            flag = tag instanceof NBTByte ? 1 : 0;
        }

        if (key > 0L && wrappers != null) {
            if (flag != 0)
                return 1;
            flag = tag instanceof NBTByteArray ? 1 : 0;
        }

        if (key >= 0L && wrappers != null) {
            if (flag != 0)
                return ((NBTByteArray) tag).getValue().length;
            flag = tag instanceof NBTDouble ? 1 : 0;
        }

        if (key >= 0L && wrappers != null) {
            // The width of a double comes from a linked constant rather than a literal.
            if (flag != 0)
                return linkedIntB(20792, 0x6d4a22b8e565c6b0L ^ key);
            flag = tag instanceof NBTFloat ? 1 : 0;
        }

        if (key > 0L && wrappers != null) {
            if (flag != 0)
                return 4;
            flag = tag instanceof NBTInt ? 1 : 0;
        }

        if (key >= 0L && wrappers != null) {
            if (flag != 0)
                return 4;
            flag = tag instanceof NBTIntArray ? 1 : 0;
        }

        if (key >= 0L && wrappers != null) {
            if (flag != 0)
                return ((NBTIntArray) tag).getValue().length * 4;
            flag = tag instanceof NBTLong ? 1 : 0;
        }

        if (key >= 0L && wrappers != null) {
            // linkedIntC and linkedIntD below pass the same index and mask, so they decrypt the
            // same slot and return the same cached int. A long array's size is therefore its
            // length times the size of one long.
            if (flag != 0)
                return linkedIntC(27010, 0x44b75f4496f5fe09L ^ key);
            flag = tag instanceof NBTLongArray ? 1 : 0;
        }

        if (key >= 0L && wrappers != null) {
            if (flag != 0)
                return ((NBTLongArray) tag).getValue().length
                        * linkedIntD(27010, 0x44b75f4496f5fe09L ^ key);
            flag = tag instanceof NBTShort ? 1 : 0;
        }

        if (key >= 0L && wrappers != null) {
            if (flag != 0)
                return 2;
            flag = tag instanceof NBTString ? 1 : 0;
        }

        // Reached when every earlier block was skipped or no earlier type matched; only the
        // NBTString test remains.
        if (wrappers == null)
            return flag;
        if (flag != 0)
            return ((NBTString) tag)
                    .getValue()
                    .getBytes(StandardCharsets.UTF_8).length;

        String simpleName = tag.getClass().getSimpleName();
        // Any tag type not handled above ends the walk with a linked message followed by the tag's
        // simple class name.
        throw new RuntimeException(linkedStringB(14863, 0x44a528819f3646bL ^ key) + simpleName);
    }

    /**
     * Entry point of the size walk: it passes the item's root compound to computeCompoundSize at
     * depth 0. An item with no NBT compound gives 0 if getNBT returns null.
     */
    public static int computeItemNbtSize(Object[] args) {
        ItemStack item = (ItemStack) args[0];
        long key = (Long) args[1];
        key = sed ^ key;
        // computeCompoundSize XORs sed in again, so it works with args[1] ^ 0x36fe56785ba2.
        long compoundKey = key ^ 0x36fe56785ba2L;

        NBTCompound nbt = item
                .getNBT();

        return computeCompoundSize(new Object[]{nbt, compoundKey, 0});
    }

    /**
     * Note the argument order here: compound, search text, key. containsStringValue takes key
     * first. It returns true as soon as any value tag contains the text.
     */
    public static boolean containsStringValueInCompound(Object[] args) {
        NBTCompound compound = (NBTCompound) args[0];
        String value = (String) args[1];
        long key = (Long) args[2];
        key = sed ^ key;
        // containsStringValue applies this same mask to its compoundKey, so nested compounds and
        // their value tags swap the key back and forth and each level gets the original raw key.
        long tagKey = key ^ 0x6470dc152987L;
        PacketWrapper[] wrappers = WrapperHolder.getWrappers();

        Iterator<NBT> iterator = compound
                .getTags()
                .values()
                .iterator();
        boolean found;
        while (true) {
            if (iterator.hasNext()) {
                NBT tag = iterator.next();
                found = containsStringValue(new Object[]{tagKey, tag, value});
                // If the key is not positive, or wrappers is null, the loop stops after the first
                // value, and that one result becomes the answer.
                if (key <= 0L || wrappers == null)
                    break;
                if (wrappers == null)
                    return found;
                if (found)
                    return true;
                if (wrappers != null)
                    continue;
            }
            // Reached when the iterator runs out with no match, including for an empty compound.
            found = false;
            break;
        }

        try {
            // Before returning, and only with a non-negative key, a fresh five-slot array is
            // stored through WrapperHolder.setWrappers when PacketWrapper.TY() gives null.
            if (key >= 0L && PacketWrapper.TY() == null)
                WrapperHolder.setWrappers(new PacketWrapper[5]);
            return found;
        } catch (RuntimeException e) {
            throw identity(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static boolean containsStringValue(Object[] args) {
        long key = (Long) args[0];
        NBT tag = (NBT) args[1];
        String value = (String) args[2];
        key = sed ^ key;
        // Equal to sed, so as in computeTagSize, list children get the raw key this call received.
        long listKey = key ^ 0x2b214f58a759L;
        long compoundKey = key ^ 0x6470dc152987L;
        PacketWrapper[] wrappers = WrapperHolder.getWrappers();

        boolean flag = tag instanceof NBTString;
        if (wrappers != null) {
            if (flag)
                return ((NBTString) tag)
                        .getValue()
                        .contains(value);
            flag = tag instanceof NBTCompound;
        }

        // Descending into a compound requires a strictly positive key.
        if (key > 0L && wrappers != null) {
            if (flag)
                return containsStringValueInCompound(new Object[]{(NBTCompound) tag, value, compoundKey});
            flag = tag instanceof NBTList;
        }

        // With wrappers null no test after the first runs, and the result is only whether the tag
        // is an NBTString.
        if (wrappers == null)
            return flag;
        if (flag) {
            for (NBT child : (List<NBT>) ((NBTList) tag).getTags()) {
                flag = containsStringValue(new Object[]{listKey, child, value});
                PacketWrapper[] current = wrappers;
                if (key >= 0L) {
                    if (current == null)
                        return flag;
                    current = wrappers;
                }
                if (current == null)
                    return flag;
                // Returns on the first child that matches, so the rest of the list is not
                // searched; a list with no match, or an empty one, falls through to false.
                if (flag)
                    return true;
                if (wrappers == null)
                    break;
            }
        }

        flag = false;
        return flag;
    }

    /**
     * Closes through channel() rather than the context, so the close goes through the whole
     * pipeline, and then calls flush on the same channel.
     */
    public static void closeAndFlushContext(Object[] args) {
        ChannelHandlerContext ctx = (ChannelHandlerContext) args[0];
        ctx
                .channel()
                .close();

        ctx
                .channel()
                .flush();
    }

    /**
     * Same close-then-flush order as closeAndFlushContext, but takes the Channel directly.
     */
    public static void closeAndFlushChannel(Object[] args) {
        Channel channel = (Channel) args[0];
        channel
                .close();

        channel
                .flush();
    }

    public static void discardReadableBytes(Object[] args) {
        ByteBuf buffer = (ByteBuf) args[0];
        // Moves the reader index up to the writer index. Nothing is left readable, but the memory
        // is not freed and the reference count is unchanged.
        buffer.skipBytes(buffer.readableBytes());
    }

    public static void releaseReadableBuffer(Object[] args) {
        ByteBuf buffer = (ByteBuf) args[0];
        long key = (Long) args[1];
        key = sed ^ key;
        // releaseBuffer XORs sed in again and works with args[1] ^ 0x2d9d1b005e6f.
        long releaseKey = key ^ 0x2d9d1b005e6fL;
        PacketWrapper[] wrappers = WrapperHolder.getWrappers();

        try {
            // Checking refCnt first avoids touching a buffer that is already released; Netty
            // throws IllegalReferenceCountException on access when the count is zero.
            if (wrappers != null && buffer.refCnt() >= 1)
                buffer.skipBytes(buffer.readableBytes());
        } catch (RuntimeException e) {
            throw identity(e);
        }

        releaseBuffer(new Object[]{buffer, releaseKey});
    }

    /**
     * Drops the reference count to zero in one call, whatever number of retains are outstanding.
     * For example, refCnt 3 leads to release(3), which leaves 0 and frees the buffer. A buffer
     * already at 0, or a null wrappers array, is left alone.
     */
    public static void releaseBuffer(Object[] args) {
        ByteBuf buffer = (ByteBuf) args[0];
        long key = (Long) args[1];
        key = sed ^ key;
        PacketWrapper[] wrappers = WrapperHolder.getWrappers();
        try {
            int refCnt = buffer.refCnt();
            if (wrappers == null || refCnt <= 0)
                return;
            buffer.release(buffer.refCnt());
        } catch (RuntimeException e) {
            throw identity(e);
        }
    }

    public static long getBufferCapacity(Object[] args) {
        Object buffer = args[0];
        // The buffer is passed untyped, and ByteBufHelper handles the concrete buffer type.
        return ByteBufHelper.capacity(buffer);
    }

    /**
     * Returns its argument so callers can write throw identity(e) and rethrow the same exception.
     */
    private static RuntimeException identity(RuntimeException a) {
        return a;
    }

    /**
     * Decodes modified-UTF-8 style bytes. A byte below 0xC0 becomes one char; 0xC0–0xDF starts a
     * two-byte char; 0xE0 and above starts a three-byte char. For example, C3 A9 gives (0x03 << 6)
     * | 0x29 = 0xE9.
     */
    private static String decodeModifiedUtf8(byte[] asciiSafe) {

        int decryptedIndex = 0;
        int encryptedLen = asciiSafe.length;
        // Sized to the byte count because each char uses at least one byte, so the output can
        // never be longer.
        char[] encryptedReverse = new char[encryptedLen];

        for (int idx = 0; idx < encryptedLen; idx++) {
            int asciiHint;
            if (((asciiHint = (0xFF & asciiSafe[idx])) < 0xC0)) {
                encryptedReverse[decryptedIndex++] = (char) asciiHint;
            } else if (asciiHint < 0xE0) {
                char c8 = (char) ((char) (asciiHint & 0x1F) << 6);
                idx++;
                c8 |= (char) (asciiSafe[idx] &
                        0x3F);
                encryptedReverse[decryptedIndex++] = c8;
            } else {
                // A three-byte lead with fewer than two bytes after it is dropped, and no char is
                // written for it.
                if (idx < encryptedLen - 2) {
                    char c8 = (char) ((char) (asciiHint & 0x0F) << 12);
                    idx++;
                    c8 |= (char) (asciiSafe[idx] &
                            0x3F) << 6;
                    idx++;
                    c8 |= (char) (asciiSafe[idx] &
                            0x3F);
                    encryptedReverse[decryptedIndex++] =
                            c8;
                }
            }
        }
        // Only the filled part of the array is used, since multi-byte sequences make the result
        // shorter than the input.
        return
                new String(encryptedReverse, 0,
                        decryptedIndex);
    }

    // Decrypts the string at the given slot once per slot and caches it
    private static String decryptString(int index, long key) {
        try {
            // The slot depends on both the index and the low 15 bits of the key. For example,
            // index 0xead with key low bits 0 gives slot 0. The result must be 0 or 1 to fit the
            // two-entry arrays.
            int idx = index ^ (int) (key & 0x7fffL) ^ 0xead;
            if (decryptedStrings[idx] == null) {
                Object[] cc;
                try {
                    // A Cipher holds state between init and doFinal, so each thread id gets its
                    // own triple, created on first use and reused afterwards.
                    long threadId = Thread.currentThread().getId();
                    cc = (Object[]) stringCiphers.get(threadId);
                    if (cc == null) {
                        cc = new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        };
                        stringCiphers.put(threadId, cc);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                byte[] keyBytes = new byte[8];
                // Builds the DES key from the call's key with the same big-endian split as the
                // static initializer.
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++)
                    keyBytes[i] = (byte) ((key << i * 8) >>> 56);

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey rc = ((SecretKeyFactory) cc[1]).generateSecret(spec);
                ((Cipher) cc[0]).init(Cipher.DECRYPT_MODE, rc, (IvParameterSpec) cc[2]);
                byte[] bytes = encryptedStrings[idx].getBytes("ISO-8859-1");
                // Caches the plaintext so later calls for this slot skip the cipher work.
                decryptedStrings[idx] = decodeModifiedUtf8(((Cipher) cc[0]).doFinal(bytes));
            }
            return decryptedStrings[idx];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Decrypts once and then points the site at a constant handle that drops the (int, long)
     * parameters. Later calls through the site return this string without decrypting and ignore
     * their arguments, so one site must serve only one slot.
     */
    private static Object resolveString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class,
                long.class));
        return value;
    }

    /**
     * Creates a site whose first target collects the call's arguments into an Object[] and puts
     * lookup, site and name in front of it. This matches the (Lookup, MutableCallSite, String,
     * Object[]) shape of resolveString. explicitCastArguments fits that handle to the site's own
     * type.
     */
    private static CallSite bootstrapString(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(constantBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    // Decrypts the int at the given slot once per slot and caches it
    private static int decryptInt(int index, long key) {
        // Same slot scheme as decryptString, but with a different mask; the result must be 0 to 2
        // to fit leys and decInts.
        int idx = index ^ (int) (key & 0x7fffL) ^ 0x4741;

        if (decInts[idx] == null) {
            byte[] bytes = {};
            long key2 = leys[idx];

            byte[] dataToDecrypt = {};
            long threadId = Thread.currentThread().getId();
            // Per-thread cipher triple, created the first time a thread needs it, as in
            // decryptString.
            Object[] cc = (Object[]) intCiphers.get(threadId);
            byte[] decrypted;
            try {
                if (cc == null) {
                    cc = new Object[]{
                            Cipher.getInstance("DES/CBC/NoPadding"),
                            SecretKeyFactory.getInstance("DES"),
                            new IvParameterSpec(new byte[8])
                    };
                    intCiphers.put(threadId, cc);
                }
                DESKeySpec spec = new DESKeySpec(bytes);

                SecretKey rc = ((SecretKeyFactory) cc[1]).generateSecret(spec);
                Cipher cipher = (Cipher) cc[0];
                cipher.init(Cipher.DECRYPT_MODE, rc, (IvParameterSpec) cc[2]);

                decrypted = cipher.doFinal(dataToDecrypt);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // Only the low four bytes of the 8-byte block, read big-endian, become the int; the
            // upper four bytes are ignored.
            int realValue = (decrypted[4] & 0xFF) << 24 | (decrypted[5] & 0xFF) << 16 | (decrypted[6] & 0xFF) << 8
                    | (decrypted[7] & 0xFF);

            decInts[idx] = realValue;
        }
        return decInts[idx];
    }

    /**
     * Int version of resolveString: after the first call, the site returns the cached int and
     * ignores its arguments.
     */
    private static int resolveInt(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        int value = decryptInt(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0,
                int.class, long.class));
        return value;
    }

    /**
     * Int version of bootstrapString, with its handle taken from intConstantBootstrapHandle.
     */
    private static CallSite bootstrapInt(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
                    intConstantBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site,
                    name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each linked wrapper owns one cell of CallLinkage.cells. This one uses cell 0. The cell
     * stores the CallSite, or the LinkageError from building it, so a failed link is thrown again
     * on each later call instead of being retried.
     */
    private static int linkedIntA(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(intSiteBootstrap(), MethodHandles.lookup(), "",
                        intDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target to be exactly (int, long)int. CallLinkage.site checks
            // this against intDecryptType when it builds the site.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Looks up a static handle in this class with the bootstrap shape once, and caches it in cell
     * 1. A reflective failure is changed into the matching LinkageError first.
     */
    private static MethodHandle intSiteBootstrap() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(NbtSizeUtil.class, "",
                        siteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType intDecryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * String version of linkedIntA, using cell 2 and the string site bootstrap.
     */
    private static String linkedStringA(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "",
                        stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same lookup as intSiteBootstrap, but cached separately in cell 3.
     */
    private static MethodHandle stringSiteBootstrap() {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, MethodHandles.lookup().findStatic(NbtSizeUtil.class, "",
                        siteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(3, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType stringDecryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 4; it supplies the byte width returned for NBTDouble.
     */
    private static int linkedIntB(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(intSiteBootstrap(), MethodHandles.lookup(), "",
                        intDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; it shares its index and mask with linkedIntD, so both resolve the same cached slot.
     */
    private static int linkedIntC(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(intSiteBootstrap(), MethodHandles.lookup(), "",
                        intDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; it gives the per-element width used for NBTLongArray.
     */
    private static int linkedIntD(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(intSiteBootstrap(), MethodHandles.lookup(), "",
                        intDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; it gives the message prefix used for unsupported tag types.
     */
    private static String linkedStringB(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "",
                        stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8 holds the handle that bootstrapString collects arguments into; its type comes from
     * constantBootstrapType.
     */
    private static MethodHandle constantBootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, MethodHandles.lookup().findStatic(NbtSizeUtil.class, "",
                        constantBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(8, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType constantBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 9 holds the handle that bootstrapInt uses; it matches the int-returning shape of
     * resolveInt.
     */
    private static MethodHandle intConstantBootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, MethodHandles.lookup().findStatic(NbtSizeUtil.class, "",
                        intConstantBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(9, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType intConstantBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    private static final class CallLinkage {
        /**
         * Ten cells, indices 0 to 9, each owned by exactly one method above. Adding a linked call
         * needs a new index and a larger array.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell. If threads race, they all get back
            // whichever linkage was stored first.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the linked value, or throws the stored LinkageError so every caller sees the
         * same failure.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. A site whose target type differs is
                // rejected, because invokeExact in the callers would fail.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through unchanged; any other failure is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects bootstrap handles that do not take a Lookup first and at least two
                // parameters. The result is then passed through an identity handle of the
                // requested class, which checks its type.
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
         * Turns a reflective exception into the matching LinkageError. A LinkageError cause is
         * returned as is; otherwise the error type follows the exception type,
         * IncompatibleClassChangeError is the default, and the original cause (or the exception
         * itself) is attached.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
