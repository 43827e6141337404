/*
 * Listens for redstone current changes and, when the registry's configuration is enabled, holds a
 * block's current at its old value if the block's material name passes string tests. The test
 * strings are decrypted at runtime: the static initializer prepares a four-entry DES-encrypted
 * table, and each decryptSiteN call links its own mutable call site once through the Linker cells.
 * On its first invocation, that call site decrypts and caches the slot's string and then rebinds
 * itself to return that constant. The static enabled flag, read through isEnabled and isDisabled,
 * chooses between one name test and a chain of name and neighbour tests.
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

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.material.Directional;

public class RedstoneRailListener implements Listener {

    /**
     * Consulted on every event for the enabled setting; each empty Object array is passed as an
     * argument list.
     */
    private final CheckRegistry injector;
    /**
     * Assigned once in the static initializer; every decryption key in this class is this value
     * XORed with one or more fixed constants.
     */
    private final static long seed;
    /**
     * Filled once per listener, so the neighbour scan does not allocate a fresh array from
     * values() on each event.
     */
    private final BlockFace[] faces = BlockFace.values();

    public RedstoneRailListener(CheckRegistry injector) {
        this.injector = injector;
    }
    /**
     * Static, so it is shared by every listener instance; the static initializer sets it to false
     * before any listener exists.
     */
    private static boolean enabled;
    /**
     * Encrypted text per slot, filled by the static initializer; stringCache holds the decrypted
     * text for the same slot and is filled lazily by decryptString.
     */
    private static final String[] strings;
    private static final String[] stringCache;
    /**
     * Maps a thread id to that thread's cipher, key factory and IV, because a Cipher holds state
     * between init and doFinal.
     */
    private static final Map cipherCache;
    
    @EventHandler
    public void onRedstoneEvent(BlockRedstoneEvent event) {
        final long key = seed ^ 0x57e083a7ce87L;
        final long neighborKey = key ^ 0x7e26692e9e16L;
        final boolean disabled = isDisabled();
        // Checked first, so a disabled configuration leaves every event's current unchanged.
        if (!injector.getConfiguration(new Object[0]).getSettings(new Object[0]).isEnabled(new Object[0])) {
            return;
        }
        final Block block = event.getBlock();
        final String name = block.getType().name();
        // With the static flag enabled, this test alone decides the outcome; otherwise it acts as
        // a gate for the two tests that follow.
        boolean matches = name.contains(decryptSite0(10629, 0x329f68aed7ef1a86L ^ key));
        if (disabled) {
            if (!matches) {
                return;
            }
            // Each later test replaces matches, so in the disabled mode the current is held only
            // if the name contains both strings and anyNeighborMatches also succeeds.
            matches = name.contains(decryptSite1(549, 0xfd01adef4c2b125L ^ key));
        }
        if (disabled) {
            if (!matches) {
                return;
            }
            // The key and the block are packed into an Object array; anyNeighborMatches XORs the
            // key with seed again, which cancels seed and leaves only the two fixed constants.
            matches = anyNeighborMatches(new Object[] { block, neighborKey });
        }
        if (matches) {
            // Setting the new current back to the old one cancels the change, so a powered block
            // stays powered and an unpowered one stays unpowered.
            event.setNewCurrent(event.getOldCurrent());
        }
    }
    
    /**
     * Returns true as soon as the block on any face has a material name containing the decrypted
     * string. The key after the XOR with seed is the XOR of two 48-bit constants, so it is never
     * negative and the key >= 0 test passes. When the static flag is enabled, the first pass
     * breaks out and returns false, but onRedstoneEvent only calls this method while isDisabled is
     * true.
     */
    private boolean anyNeighborMatches(final Object[] array) {
        final Block block = (Block) array[0];
        long key = (Long) array[1];
        key = seed ^ key;
        final boolean disabled = isDisabled();
        // Every value of BlockFace is tried, SELF and the diagonal faces included, because the
        // array is not filtered.
        final BlockFace[] faces = this.faces;
        final int length = faces.length;
        int i = 0;
        while (i < length) {
            final BlockFace face = faces[i];
            if (key >= 0L && disabled) {
                final boolean contains = block.getRelative(face).getType().name()
                        .contains(decryptSite2(20751, 0x63a3edf50e21c1cL ^ key));
                if (!disabled) {
                    return contains;
                }
                if (contains) {
                    return true;
                }
                ++i;
            }
            if (!disabled) {
                break;
            }
        }
        return false;
    }
    
    private boolean isRailConnected(final Object[] array) {
        long key = (Long) array[0];
        final Block block = (Block) array[1];
        key = seed ^ key;
        final boolean enabledFlag = isEnabled();
        Bukkit.broadcastMessage(block.getType().name());
        final boolean equals = block.getType().name().equals(decryptSite3(13927, 0x5d3b1b43bc8da3afL ^ key));
        if (enabledFlag) {
            return equals;
        }
        if (!equals) {
            return false;
        }
        final BlockFace direction = ((Directional) block.getState().getData()).getFacing();
        final Block relative = block.getRelative(direction);
        if (key > 0L) {
            final int sent = Bukkit.broadcastMessage(direction + " " + relative.getType());
            if (enabledFlag) {
                return sent != 0;
            }
        }
        if (relative.getType() == Material.RAILS) {
            return true;
        }
        if (relative.getType() == Material.POWERED_RAIL) {
            return true;
        }
        return false;
    }
    
    public static void setEnabled(final boolean enabled) {
        RedstoneRailListener.enabled = enabled;
    }
    
    public static boolean isEnabled() {
        return RedstoneRailListener.enabled;
    }
    
    /**
     * Plain negation of isEnabled; because of the initializer's setEnabled(false), it returns true
     * until setEnabled(true) is called.
     */
    public static boolean isDisabled() {
        final boolean b = isEnabled();
        if (!b) {
            return true;
        }
        return false;
    }
    
    private static CheckException2 unwrap(final CheckException2 ex) {
        return ex;
    }
    
    // Decodes modified UTF-8 bytes; an incomplete three-byte sequence at the end is skipped
    private static String decodeUtf(final byte[] array) {
        int written = 0;
        final int length;
        final char[] value = new char[length = array.length];
        for (int pos = 0; pos < length; pos++) {
            final int lead;
            // Lead bytes below 0xC0 map straight to a char; this includes a stray continuation
            // byte in 0x80 to 0xBF.
            if ((lead = 0xFF & array[pos]) < 192) {
                value[written++] = (char) lead;
            }
            else if (lead < 224) {
                // Two-byte form: for example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                final char high = (char) ((char) (lead & 0x1F) << 6);
                pos++;
                final char combined = (char) (high | (char) (array[pos] & 0x3F));
                value[written++] = combined;
            }
            else if (pos < length - 2) {
                final char high = (char) ((char) (lead & 0xF) << 12);
                pos++;
                final char middle = (char) (high | (char) (array[pos] & 0x3F) << 6);
                pos++;
                final char combined = (char) (middle | (char) (array[pos] & 0x3F));
                value[written++] = combined;
            }
        }
        // written can be smaller than length, because each multi-byte sequence produces only one
        // char.
        return new String(value, 0, written);
    }
    
    // Decrypts the string at the slot derived from index and key, caching the result
    private static String decryptString(final int index, final long key) {
        try {
            // The slot is the index XORed with the low 15 bits of the key and a fixed constant; it
            // must land in 0 to 3, because both tables have four entries, and any other slot
            // throws through rethrow.
            final int slot = index ^ (int) (key & 0x7FFFL) ^ 0x1D83;
            if (RedstoneRailListener.stringCache[slot] == null) {
                Object[] array;
                try {
                    final Long threadId = Thread.currentThread().getId();
                    array = (Object[]) RedstoneRailListener.cipherCache.get(threadId);
                    if (array == null) {
                        // Created on a thread's first decryption and reused by that thread for
                        // every later slot.
                        array = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        RedstoneRailListener.cipherCache.put(threadId, array);
                    }
                }
                catch (Exception cause) {
                    throw new RuntimeException("", cause);
                }
                // Key bytes are the long in big-endian order, byte i being (key << 8i) >>> 56; for
                // example, 0x0102030405060708 gives the bytes 01 through 08.
                final byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                final SecretKey secretKey = ((SecretKeyFactory) array[1]).generateSecret(desKeySpec);
                ((Cipher) array[0]).init(2, secretKey, (IvParameterSpec) array[2]);
                // ISO-8859-1 maps each char from 0 to 255 to one byte, so the stored string
                // carries its ciphertext bytes through unchanged.
                final byte[] bytes = RedstoneRailListener.strings[slot].getBytes("ISO-8859-1");
                RedstoneRailListener.stringCache[slot] = decodeUtf(((Cipher) array[0]).doFinal(bytes));
            }
            return RedstoneRailListener.stringCache[slot];
        }
        catch (Throwable t) {
            // rethrow passes the original throwable on unchecked, so cryptographic exceptions
            // reach the caller without wrapping.
            throw rethrow(t);
        }
    }
    
    /**
     * Runs on the first call through a site: it decrypts the string for the given index and key,
     * then retargets the site to a constant handle that ignores its int and long arguments. Later
     * calls through that site therefore return the same string without decrypting again.
     */
    private static Object bootstrapConstant(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final Object[] array) {
        final String s2 = decryptString(((Integer) array[0]).intValue(), ((Long) array[1]).longValue());
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, s2), 0, new Class[] { Integer.TYPE, Long.TYPE }));
        return s2;
    }
    
    private static CallSite bootstrapSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // asCollector gathers the site's (int, long) arguments into an Object[], and
            // insertArguments supplies the lookup, the site and the name in front.
            // explicitCastArguments then adapts the Object result to the site's String return
            // type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(constantBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s }), methodType));
            return mutableCallSite;
        }
        catch (Exception cause) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(s).append("").append(methodType.toString()).toString(), cause);
        }
    }
    
    /**
     * The generic cast is erased, so the original throwable is rethrown as is; the
     * RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
    
    static {
        try {
            seed = 105123011518468L;
            cipherCache = new HashMap<>(13);
            final long key = seed ^ 0x312a88b98132L;
            // Runs before any listener is constructed, so isDisabled starts out true.
            setEnabled(false);
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            // Same big-endian key layout as in decryptString, but derived from seed with this
            // initializer's own constant.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] array = new String[4];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\u0010';
            int pos = -1;
        // The loop reads the data as a run of chunks whose first length is 16, with each later
        // length taken from the char right after the previous chunk. Every chunk is decrypted into
        // the next entry of array, and the loop exits once strings and stringCache are assigned.
        outer:
            while (true) {
                ++pos;
                String chunk = data.substring(pos, pos + chunkLength);
                int state = -1;
                while (true) {
                    final String decrypted = decodeUtf(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        case 0:
                            array[count++] = decrypted;
                            if ((pos += chunkLength) < dataLength) {
                                chunkLength = data.charAt(pos);
                                break;
                            }
                            strings = array;
                            stringCache = new String[4];
                            break outer;
                        default:
                            array[count++] = decrypted;
                            if ((pos += chunkLength) < dataLength) {
                                chunkLength = data.charAt(pos);
                                continue outer;
                            }
                            data = "";
                            dataLength = "".length();
                            chunkLength = ' ';
                            pos = -1;
                            break;
                    }
                    ++pos;
                    chunk = data.substring(pos, pos + chunkLength);
                    state = 0;
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Uses Linker cell 0 to hold the call site, which is built once through bootstrapHandle. A
     * LinkageError raised while building it is stored in the cell, so every later call rethrows
     * that error instead of linking again. invokeExact needs the target type (int, long)String
     * exactly, and Linker.site checks that type before the site is stored.
     */
    private static String decryptSite0(final int index, final long key) {
        Linker linked = Linker.cells.get(0);
        if (linked == null) {
            try {
                linked = Linker.keep(0, Linker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linker.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw Linker.pass(t);
        }
    }

    /**
     * Finds the static bootstrap method of type bootstrapType in this class and caches the handle
     * in cell 1. A reflective failure is converted by Linker.failure into the matching
     * LinkageError, and that error is cached in its place.
     */
    private static MethodHandle bootstrapHandle()  {
        Linker linked = Linker.cells.get(1);
        if (linked == null) {
            try {
                linked = Linker.keep(1, MethodHandles.lookup().findStatic(RedstoneRailListener.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linker.keep(1, null, Linker.failure(error));
            }
            catch (LinkageError linkageError) {
                linked = Linker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType decryptSiteType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }
    
    /**
     * Works like decryptSite0 but uses cell 2, so it keeps its own call site and its own cached
     * constant.
     */
    private static String decryptSite1(final int index, final long key) {
        Linker linked = Linker.cells.get(2);
        if (linked == null) {
            try {
                linked = Linker.keep(2, Linker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linker.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw Linker.pass(t);
        }
    }

    /**
     * Same pattern on cell 3; the string it returns is the one anyNeighborMatches looks for in
     * neighbour names.
     */
    private static String decryptSite2(final int index, final long key) {
        Linker linked = Linker.cells.get(3);
        if (linked == null) {
            try {
                linked = Linker.keep(3, Linker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linker.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw Linker.pass(t);
        }
    }

    /**
     * Same pattern on cell 4.
     */
    private static String decryptSite3(final int index, final long key) {
        Linker linked = Linker.cells.get(4);
        if (linked == null) {
            try {
                linked = Linker.keep(4, Linker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linker.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw Linker.pass(t);
        }
    }

    /**
     * Cell 5 caches the handle that bootstrapSite wraps, with failures converted and cached as in
     * bootstrapHandle.
     */
    private static MethodHandle constantBootstrapHandle()  {
        Linker linked = Linker.cells.get(5);
        if (linked == null) {
            try {
                linked = Linker.keep(5, MethodHandles.lookup().findStatic(RedstoneRailListener.class, "", constantBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linker.keep(5, null, Linker.failure(error));
            }
            catch (LinkageError linkageError) {
                linked = Linker.keep(5, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType constantBootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }
    
    /**
     * A write-once cell that holds either a value or the LinkageError raised while producing it;
     * cells has six slots, one for each site or handle in indices 0 to 5.
     */
    private static final class Linker
    {
        static final AtomicReferenceArray<Linker> cells;
        final Object value;
        final LinkageError error;
        
        Linker(final Object x, final LinkageError linkageError) {
            super();
            this.value = x;
            this.error = linkageError;
        }
        
        static Linker keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet installs a value only into an empty slot, so when two threads race,
            // the first result wins and both callers return the stored one.
            Linker.cells.compareAndSet(n, null, new Linker(o, linkageError));
            return Linker.cells.get(n);
        }
        
        /**
         * Throws the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap with the lookup, name and type, and array[2] is the MethodType the
         * site's target must match. An Error propagates unchanged, while any other throwable is
         * wrapped in a BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object made = methodHandle.invokeWithArguments(array);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * A LinkageError cause is returned directly. Otherwise an IllegalAccessException maps to
         * IllegalAccessError, a NoSuchMethodException to NoSuchMethodError, a NoSuchFieldException
         * to NoSuchFieldError, and anything else to IncompatibleClassChangeError, with the cause
         * kept.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }
        
        /**
         * Unchecked rethrow through erasure, matching rethrow in the outer class.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            cells = new AtomicReferenceArray<>(6);
        }
    }
}
