/*
 * Denies item stacks decoded from a player's packets when isWrittenBookFlagged reports true and
 * the stack's type is not WRITTEN_BOOK, first reporting a violation with two flag details.
 * performCheck reorders its argument array and derives a key for checkItemStack, which derives
 * further keys for isWrittenBookFlagged and handleViolation. Each text value (tag names, flag
 * labels, checkName) comes from a decryptSite method that links a call site per slot on first use,
 * DES-decrypts one entry of the strings table, caches it in decryptCache and rebinds the site to
 * return that constant. The static initializer must finish first, since it fills key7,
 * threadCiphers, strings and decryptCache.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.ItemStackDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

public class WrittenBookCheck extends AbstractCheck<ItemStackDecodeEvent> {

    /**
     * Mask XORed into each incoming key before use; set first in the static initializer, because
     * later steps there derive from it.
     */
    private static final long key7;
    /**
     * Resolved through decryptSite0 only after strings and decryptCache have been assigned,
     * because the lookup reads both.
     */
    private static final String checkName;

    public WrittenBookCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    /**
     * Expects [0] a long key and [1] an ItemStack. The result starts as whether the type is
     * WRITTEN_BOOK; when the unmasked key is non-negative, wrappers exist and the stack has no
     * NBT, that is returned as is. Otherwise a tag name is looked up: with no wrappers the tag's
     * presence is the answer, and when the tag is present its boolean value replaces the starting
     * result.
     */
    public static boolean isWrittenBookFlagged(Object[] callSiteArgs) {
        long decryptionKey = (long) callSiteArgs[0];
        ItemStack itemStack = (ItemStack) callSiteArgs[1];
        // The unmasked key feeds every string lookup below, so a caller passing a different key
        // gets different DES keys and table offsets.
        decryptionKey ^= key7;
        PacketWrapper[] wrappers = PacketWrapperHolder.getWrappers();

        boolean isWrittenBookFlagged = itemStack.getType() == ItemTypes.WRITTEN_BOOK;
        NBTCompound nbt = itemStack.getNBT();
        if (decryptionKey >= 0L && wrappers != null && nbt == null) {
            return isWrittenBookFlagged;
        }
        // decryptString combines the offset 6426 with the low 15 bits of the key to pick a table
        // slot, so both constants and the key must stay in step.
        boolean hasTag = nbt.getTags().containsKey(decryptSite1(6426, 0x03b00d7ce18e5f42L ^ decryptionKey));
        if (wrappers == null) {
            return hasTag;
        }
        if (hasTag)
            isWrittenBookFlagged = nbt.getBoolean(decryptSite2(16627, 0x44afca21192206a8L ^ decryptionKey));
        return isWrittenBookFlagged;
    }

    /**
     * Expects [0] a long key, [1] a ProtocolPlayer and [2] an ItemStackDecodeEvent, the order
     * performCheck builds.
     */
    public CheckResult checkItemStack(Object[] callSiteArgs) {
        long decryptionKey = (long) callSiteArgs[0];
        ProtocolPlayer player = (ProtocolPlayer) callSiteArgs[1];
        ItemStackDecodeEvent event = (ItemStackDecodeEvent) callSiteArgs[2];
        decryptionKey ^= key7;

        // Each callee XORs key7 in again itself, so these offsets are taken from the already
        // unmasked key to give each callee the value it expects.
        long key0 = decryptionKey ^ 0x1F206D79B619L;
        long key1 = decryptionKey ^ 0x48F0D9FF9C37L;

        ItemStack itemStack = event.getItemStack();
        ItemType type = itemStack.getType();
        Object[] args0 = new Object[]{key0, itemStack};
        // A written book is always allowed, and so is any stack not flagged; only flagged stacks
        // of other types reach the violation.
        if (!isWrittenBookFlagged(args0) || type == ItemTypes.WRITTEN_BOOK) return CheckResult.ALLOW;
        // The first detail records true under a decrypted label; the second records the item
        // type's name under another.
        FlagInfo[] flagInfo = { FlagInfo.of(decryptSite3(16627, 0x44afb310e2b9a861L ^ decryptionKey), true),
                FlagInfo.of(decryptSite4(32034, 0x7546acc9b5615b2L ^ decryptionKey), type.getName())};
        Object[] args1 = new Object[]{key1, event, flagInfo};
        // The violation is reported before DENY is returned, so it is raised even though the stack
        // is then dropped.
        handleViolation(args1);
        return CheckResult.DENY;
    }

    @Override
    public boolean isPreVia() {
        return true;
    }

    @Override
    public CheckResult performCheck(Object[] callSiteArgs) {
        ProtocolPlayer player = (ProtocolPlayer) callSiteArgs[0];
        long decryptionKey = (long) callSiteArgs[1];
        ItemStackDecodeEvent event = (ItemStackDecodeEvent) callSiteArgs[2];
        long checkKey = decryptionKey ^ 0x6C6E6A16C565L;
        Object[] args = new Object[]{checkKey, player, event};
        return checkItemStack(args);
    }

    static {
        // Every setup failure, including the checked exceptions from the cipher classes, is passed
        // through rethrow unchanged rather than wrapped.
        try {
            key7 = 112225731877072L;
            threadCiphers = new HashMap(13);

            long k7 = key7 ^ 0x2D1E26A3BFA1L;
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory0 = SecretKeyFactory.getInstance("DES");
            // Packs k7 big-endian: byte n is (k7 << 8n) >>> 56, so 0x0102030405060708 gives the
            // bytes 01, 02, 03 up to 08.
            byte[] array7 = new byte[8];
            array7[0] = (byte) (k7 >>> 56);
            for (int n = 1; n < 8; n++) {
                array7[n] = (byte) (k7 << (n * 8) >>> 56);
            }
            // DES in CBC mode with an all-zero IV and PKCS5 padding; decryptString uses the same
            // settings for single entries.
            c.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory0.generateSecret(new DESKeySpec(array7)),
                    new IvParameterSpec(new byte[8]));

            // Decrypts the length-prefixed chunks of the encrypted string table
            String s = "";
            String[] array = new String[4];
            int n = 0;
            // The first chunk is 32 chars long; each later chunk is preceded by one char holding
            // its length, which the ++n2 at the top of the loop skips.
            char c7 = 32;
            int i = s.length();
            int n2 = -1;

            outer:
            while (true) {
                ++n2;
                String chunk = s.substring(n2, n2 + c7);
                // -1 marks the first segment, handled by default; when it runs out s is replaced,
                // parsing restarts at a 32-char chunk, and state 0 handles that second segment
                // until the table is complete.
                int state = -1;
                while (true) {
                    // ISO-8859-1 maps each char to exactly one byte, so the ciphertext kept in a
                    // String turns back into its bytes unchanged.
                    String s7 = decodeBytes(c.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        case 0:
                            array[n++] = s7;
                            if ((n2 += c7) < i) {
                                c7 = s.charAt(n2);
                                break;
                            }
                            // The table and a same-sized cache are assigned before checkName is
                            // resolved, because that lookup reads both arrays.
                            strings = array;
                            decryptCache = new String[4];
                            checkName = decryptSite0(21647, 0x4957a07b3566e2beL ^ k7);
                            break outer;
                        default:
                            array[n++] = s7;
                            if ((n2 += c7) < i) {
                                c7 = s.charAt(n2);
                                continue outer;
                            }
                            s = "";
                            i = s.length();
                            c7 = 32;
                            n2 = -1;
                            break;
                    }
                    ++n2;
                    chunk = s.substring(n2, n2 + c7);
                    state = 0;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static final String[] strings;
    private static final String[] decryptCache;

    // Decodes modified UTF-8 style bytes into a string
    private static String decodeBytes(byte[] array) {
        char[] array2 = new char[array.length];
        int n = 0;
        int i = 0;
        char c;
        while (i < array.length) {
            int n2;
            if ((n2 = (array[i] & 0xFF)) < 192) {
                array2[n++] = (char) n2;
            } else if (n2 < 224) {
                array2[n++] = (char) (((char) (n2 & 0x1F)) << 6 | (char) (array[++i] & 0x3F));
            } else if (i < array.length - 2) {
                c = ((char) (n2 & 0xF));
                array2[n++] = (char) (c << 12 | (char) (array[++i] & 0x3F) << 6 | (char) (array[++i] & 0x3F));
            }
            ++i;
        }
        return new String(array2, 0, n);
    }

    /**
     * Keyed by thread id; each entry holds a Cipher, a DES SecretKeyFactory and a zero IV, created
     * the first time that thread decrypts an entry.
     */
    private static final Map threadCiphers;

    /**
     * The slot index is off XOR ((key & 0x7fff) ^ 0x1142): with off 2 and low key bits 0x1142 the
     * mask is 0, so slot 2 is read. A slot is decrypted only once; after that the cached text is
     * returned.
     */
    private static String decryptString(int off, long key) {
        try {
            int k = (int) (key & 0x7fffL) ^ 0x1142;
            off = off ^ k;
            if (decryptCache[off] == null) {
                Object[] objects;
                try {
                    final Long id = Thread.currentThread().getId();

                    // Cipher objects keep state between init and doFinal, so each thread gets its
                    // own set instead of sharing one.
                    if ((objects = (Object[]) threadCiphers.get(id)) == null) {
                        objects = new Object[3];
                        objects[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        objects[1] = SecretKeyFactory.getInstance("DES");
                        objects[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(id, objects);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                // Same big-endian packing as the static initializer, here applied to the full
                // 64-bit key given by the caller.
                byte[] array = new byte[8];
                array[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    array[i] = (byte) (key << i * 8 >>> 56);
                }

                DESKeySpec kk = new DESKeySpec(array);
                SecretKey sk = ((SecretKeyFactory) objects[1]).generateSecret(kk);

                ((Cipher) objects[0]).init(Cipher.DECRYPT_MODE, sk, (IvParameterSpec) objects[2]);
                byte[] s = strings[off].getBytes("ISO-8859-1");
                // The decoded text is cached in the slot, so later calls skip the cipher entirely.
                decryptCache[off] = decodeBytes(((Cipher) objects[0]).doFinal(s));
            }
            return decryptCache[off];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Expects args [0] int and [1] long. After decrypting, the call site is rebound to a constant
     * handle that ignores its (int, long) arguments, so later calls through that site return the
     * text without decrypting.
     */
    private static Object linkStringConstant(Lookup l, MutableCallSite callSite, String name, Object[] args) {
        String string = decryptString((int) args[0], (long) args[1]);
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, string), 0, int.class, long.class));
        return string;
    }

    /**
     * The initial target gathers all call arguments into an Object[] and calls the handle from
     * bootstrapHandle1 with the lookup, this site and the name in front; explicitCastArguments
     * adapts that handle to the requested type.
     */
    private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
        MutableCallSite ms = new MutableCallSite(type);
        try {
            ms.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, ms, name), type));
            return ms;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(type.toString()).toString(), e);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause; it never
     * returns, so callers write throw rethrow(t) to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell slot 0. On first use a call site is built by the handle from bootstrapHandle0 with
     * type (int, long)String; a LinkageError is cached, so each later call throws the same error.
     * invokeExact requires exactly that type, which BootstrapCell.site has checked.
     */
    private static String decryptSite0(int off, long key) {
        BootstrapCell cell = BootstrapCell.cells.get(0);
        if (cell == null) {
            try {
                cell = BootstrapCell.keep(0, BootstrapCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError e) {
                cell = BootstrapCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(off, key);
        } catch (Throwable e) {
            throw BootstrapCell.pass(e);
        }
    }

    /**
     * Slot 1 caches a static handle of type (Lookup, String, MethodType)CallSite, the signature
     * bootstrap has; reflective failures are turned into LinkageErrors by failure and cached.
     */
    private static MethodHandle bootstrapHandle0() {
        BootstrapCell cell = BootstrapCell.cells.get(1);
        if (cell == null) {
            try {
                cell = BootstrapCell.keep(1, MethodHandles.lookup().findStatic(WrittenBookCheck.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException e) {
                cell = BootstrapCell.keep(1, null, BootstrapCell.failure(e));
            } catch (LinkageError e) {
                cell = BootstrapCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType0() {
        Class<?>[] ptypes = {Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType bootstrapType1() {
        Class<?>[] ptypes = {int.class, long.class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Same linking pattern as decryptSite0, using cell slot 2.
     */
    private static String decryptSite1(int off, long key) {
        BootstrapCell cell = BootstrapCell.cells.get(2);
        if (cell == null) {
            try {
                cell = BootstrapCell.keep(2, BootstrapCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError e) {
                cell = BootstrapCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(off, key);
        } catch (Throwable e) {
            throw BootstrapCell.pass(e);
        }
    }

    /**
     * Same linking pattern, using cell slot 3.
     */
    private static String decryptSite2(int off, long key) {
        BootstrapCell cell = BootstrapCell.cells.get(3);
        if (cell == null) {
            try {
                cell = BootstrapCell.keep(3, BootstrapCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError e) {
                cell = BootstrapCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(off, key);
        } catch (Throwable e) {
            throw BootstrapCell.pass(e);
        }
    }

    /**
     * Same linking pattern, using cell slot 4.
     */
    private static String decryptSite3(int off, long key) {
        BootstrapCell cell = BootstrapCell.cells.get(4);
        if (cell == null) {
            try {
                cell = BootstrapCell.keep(4, BootstrapCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError e) {
                cell = BootstrapCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(off, key);
        } catch (Throwable e) {
            throw BootstrapCell.pass(e);
        }
    }

    /**
     * Same linking pattern, using cell slot 5.
     */
    private static String decryptSite4(int off, long key) {
        BootstrapCell cell = BootstrapCell.cells.get(5);
        if (cell == null) {
            try {
                cell = BootstrapCell.keep(5, BootstrapCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError e) {
                cell = BootstrapCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(off, key);
        } catch (Throwable e) {
            throw BootstrapCell.pass(e);
        }
    }

    /**
     * Slot 6 caches a handle of type (Lookup, MutableCallSite, String, Object[])Object, the
     * parameters linkStringConstant takes.
     */
    private static MethodHandle bootstrapHandle1() {
        BootstrapCell cell = BootstrapCell.cells.get(6);
        if (cell == null) {
            try {
                cell = BootstrapCell.keep(6, MethodHandles.lookup().findStatic(WrittenBookCheck.class, "", bootstrapType2()), null);
            } catch (ReflectiveOperationException e) {
                cell = BootstrapCell.keep(6, null, BootstrapCell.failure(e));
            } catch (LinkageError e) {
                cell = BootstrapCell.keep(6, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType2() {
        Class<?>[] ptypes = {Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, ptypes);
    }

    // Caches a linked value or the linkage error for each call site slot
    private static final class BootstrapCell {

        final Object value;
        final LinkageError error;
        /**
         * Seven slots, indexed 0 to 6 by the methods above.
         */
        static final AtomicReferenceArray<BootstrapCell> cells = new AtomicReferenceArray<BootstrapCell>(7);

        BootstrapCell(Object v, LinkageError err) {
            this.value = v;
            this.error = err;
        }

        /**
         * compareAndSet keeps the first cell stored; a thread that loses the race gets the
         * winner's cell back, so all threads share one call site or one error per slot.
         */
        static BootstrapCell keep(int idx, Object v, LinkageError err) {
            cells.compareAndSet(idx, null, new BootstrapCell(v, err));
            return cells.get(idx);
        }

        /**
         * A cached linkage failure is thrown again on every access rather than linking again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * data is (lookup, name, type); the result must be a CallSite whose target type equals
         * data[2]. Errors pass through unchanged and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle ctor, Object... data) {
            try {
                Object result = ctor.invokeWithArguments(data);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(data[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Rejects handles with fewer than two parameters or no Lookup first; the result is passed
         * through an identity handle of the class in data[2], which checks its type.
         */
        static Object constant(MethodHandle ctor, Object... data) {
            try {
                if (ctor.type().parameterCount() < 2 || ctor.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) data[2]).invoke(ctor.invokeWithArguments(data));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions map to the matching Error, anything else to
         * IncompatibleClassChangeError, with the cause set to e's cause or e.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Same unchecked throw as rethrow, used by the decryptSite methods for failures from
         * invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

}
