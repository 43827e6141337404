/*
 * Keeps certain blocks from changing their redstone current: when the plugin's data store reports
 * enabled, onRedstoneEvent compares the powered block's type name, and possibly a neighbour's,
 * against strings resolved at run time, and on a match sets the new current back to the old one.
 * The strings come from a static initializer that DES-decrypts ciphertext chunks into
 * lookupStrings, and from decryptString, which decrypts one slot on demand. Each resolveStringN
 * call goes through a MutableCallSite made by bootstrapSite, whose first call runs
 * bootstrapConstant and relinks the site to return the decrypted string directly. LinkageCell
 * holds call sites, handles and linkage failures in fixed slots so one of each is kept.
 */
package it.jalvedex.anticheat;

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

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.material.Directional;

public class RedstoneRailListener implements Listener {

    private final LpxPluginImpl plugin;
    /**
     * BlockFace.values() returns a fresh array on each call, so the constructor caches it once for
     * the neighbour scan.
     */
    private final BlockFace[] faces;

    public RedstoneRailListener(LpxPluginImpl plugin) {
        this.faces = BlockFace.values();
        this.plugin = plugin;
    }

    @EventHandler
    public void onRedstoneEvent(BlockRedstoneEvent event) {
        // neighbourSeed carries key once more, and hasNeighbourMatching XORs key in again, so
        // there the key cancels and only the two constants remain.
        final long seed = key ^ 0x14da3346bc6dL;
        final long neighbourSeed = seed ^ 0x689f6f11f0f8L;
        final PacketWrapper[] cachedWrappers = getCachedWrappers();
        // When the store reports disabled, the event passes through with its new current
        // untouched.
        if (plugin.getConfigHolder(new Object[0]).getDataStore(new Object[0]).isEnabled(new Object[0])) {
            final Block block = event.getBlock();
            final String name = block.getType().name();

            // The tests narrow in steps: the name must contain the first resolved string, then,
            // while cachedWrappers is non-null, the second, then a neighbour must match; any
            // failed step returns early. If cachedWrappers is null, only this first test decides.
            boolean matches = name.contains(resolveString0(15598, 0x7c567466c9889cc3L ^ seed));
            if (cachedWrappers != null) {
                if (!matches) {
                    return;
                }
                matches = name.contains(resolveString1(14345, 0x22e7ca3c1b381825L ^ seed));
            }
            if (cachedWrappers != null) {
                if (!matches) {
                    return;
                }
                matches = hasNeighbourMatching(new Object[]{block, neighbourSeed});
            }

            // cancel the current change by keeping the previous one
            if (matches) {
                event.setNewCurrent(event.getOldCurrent());
            }

        }
    }

    /**
     * Scans the six-plus faces from the cached BlockFace array in declaration order and returns
     * true as soon as the block on one side has a type name containing the resolved string; args
     * holds the block and a long seed.
     */
    private boolean hasNeighbourMatching(Object[] args) {
        final Block block = (Block) args[0];
        long seed = (Long) args[1];
        seed = key ^ seed;
        final BlockFace[] localFaces = faces;
        final PacketWrapper[] cachedWrappers = getCachedWrappers();
        final int length = localFaces.length;
        int i = 0;
        // i advances only inside the branch that tests a face, and the loop leaves through break
        // once cachedWrappers is null, returning false.
        while (i < length) {
            final BlockFace face = localFaces[i];
            if (seed >= 0L && cachedWrappers != null) {
                final boolean matches = block.getRelative(face).getType().name()
                        .contains(resolveString2(23644, 0x3e434eb2adcaa68L ^ seed));
                if (matches) {
                    return true;
                }
                i++;
            }
            if (cachedWrappers == null) {
                break;
            }
        }
        return false;
    }

    /**
     * Requires args to hold a block and a long seed; returns whether the block's type name equals
     * the resolved string and, while cachedWrappers is non-null, whether the block it faces is a
     * plain or powered rail.
     */
    private boolean isPoweredRailAhead(Object[] args) {
        final Block block = (Block) args[0];
        long seed = (Long) args[1];
        seed = key ^ seed;
        final PacketWrapper[] cachedWrappers = getCachedWrappers();
        // Bukkit.broadcastMessage sends the block's type name to every online player on each call.
        Bukkit.broadcastMessage(block.getType().name());
        final boolean matches = block.getType().name()
                .equals(resolveString3(20476, 0x3afaca917894a11L ^ seed));
        if (cachedWrappers == null) {
            return matches;
        }
        if (!matches) {
            return false;
        }
        // The block's material data must implement Directional here, or the cast throws
        // ClassCastException.
        final BlockFace facing = ((Directional) block.getState().getData()).getFacing();
        Block relative = block.getRelative(facing);
        // The facing and neighbour type are broadcast only when the derived seed is positive.
        if (seed > 0L) {
            Bukkit.broadcastMessage(facing + " " + relative.getType());
        }
        if (relative.getType() == Material.RAILS || relative.getType() == Material.POWERED_RAIL) {
            return true;
        }
        return false;
    }

    /**
     * Shared across all listener instances; the static initializer sets a one-element array, and a
     * null value changes which tests onRedstoneEvent and the helpers apply.
     */
    public static void setCachedWrappers(PacketWrapper[] cachedWrappers) {
        RedstoneRailListener.cachedWrappers = cachedWrappers;
    }

    public static PacketWrapper[] getCachedWrappers() {
        return cachedWrappers;
    }

    private static PacketWrapper[] cachedWrappers;

    /**
     * Turns bytes into chars with a UTF-8-like scheme: values below 192 map to one char, 192 to
     * 223 start a two-byte sequence, and 224 and up a three-byte one; count tracks chars written,
     * so the result may be shorter than the input.
     */
    private static String decodeString(byte arr[]) {
        int count = 0;
        final int length = arr.length;
        char[] cArr = new char[length];
        for (int i = 0; i < length; i++) {
            final int b = 0xff & arr[i];
            if (b < 192) {
                cArr[count++] = (char) b;
            } else if (b < 224) {
                char c = (char) ((char) (b & 0x1f) << 6);
                i++;
                cArr[count++] = (char) (c | (char) (arr[i] & 0x3f));
            } else if (i < length - 2) {
                char c = (char) ((char) (b & 0xf) << 12);
                i++;
                c = (char) (c | (char) (arr[i] & 0x3f) << 6);
                i++;
                cArr[count++] = (char) (c | (char) (arr[i] & 0x3f));
            }
        }
        return new String(cArr, 0, count);
    }

    /**
     * Base value XORed with per-call constants to derive both DES keys and the seeds passed
     * between methods.
     */
    private static final long key = 38144632497891L;
    /**
     * Ciphertext for each slot, filled by the static initializer and read by decryptString.
     */
    private static final String[] lookupStrings;
    /**
     * Per-slot cache of decrypted results, so each slot is decrypted at most once per class load
     * unless threads race on the same slot.
     */
    private static final String[] decryptedStrings = new String[4];
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, a plain HashMap with no
     * locking.
     */
    private static final Map threadCipherCache = new HashMap(13);

    static {

        try {
            // Sets cachedWrappers before anything else so the listener methods see a non-null
            // array.
            setCachedWrappers(new PacketWrapper[1]);

            long tmp = key;
            tmp ^= 0x2aaf53821650L;

            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] bytes = new byte[8];
            // The long is split big-endian into the DES key bytes: (tmp << 8*i) >>> 56 isolates
            // byte i, so 0x0102030405060708 gives bytes 01 through 08.
            bytes[0] = (byte) (tmp >>> 56L);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) (tmp << 8 * i >>> 56L);
            }
            // CBC with an all-zero IV, the same IV decryptString uses.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

            final String[] strings = new String[4];
            int counter = 0;
            // data is a sequence of chunks: the first is 16 chars long and each following chunk's
            // length is the char right after the previous chunk; each chunk's chars are re-read as
            // ISO-8859-1 bytes, one byte per char, for decryption.
            String data = "";
            int length = data.length();
            char n = '\u0010';
            int i = -1;
            chunks:
            while (true) {
                ++i;
                String part = data.substring(i, i + n);
                int pass = -1;
                while (true) {
                    // intern each string to ensure we use the same String instances from the pool
                    final String decoded = decodeString(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
                    // pass -1 handles chunks of the first data string; when it runs out, data is
                    // swapped for a second string and pass 0 handles the rest, leaving both loops
                    // once that string is exhausted.
                    switch (pass) {
                        case 0:
                            strings[counter++] = decoded;
                            if ((i += n) < length) {
                                n = data.charAt(i);
                                break;
                            }
                            break chunks;
                        default:
                            strings[counter++] = decoded;
                            if ((i += n) < length) {
                                n = data.charAt(i);
                                continue chunks;
                            }
                            data = "";
                            length = data.length();
                            n = '\u0010';
                            i = -1;
                            break;
                    }
                    ++i;
                    part = data.substring(i, i + n);
                    pass = 0;
                }
            }
            lookupStrings = strings;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

    /**
     * The caller's long both selects the slot, through its low 15 bits, and supplies the full
     * 8-byte DES key, so a wrong long picks another slot or fails to decrypt.
     */
    private static String decryptString(int id, long tmp) {
        try {

            // Example: id 0x3aa1 with tmp's low 15 bits all zero gives 0x3aa1 ^ 0x3aa3 = 2.
            id ^= (int)(tmp & Short.MAX_VALUE);
            id = (id ^ 0x3aa3);

            if (decryptedStrings[id] == null) {

                Object[] objects = null;

                // one cipher set per thread
                try {
                    // Each thread reuses its own Cipher, since one Cipher must not be initialized
                    // and used by two threads at once.
                    final Long threadId = Thread.currentThread().getId();
                    objects = (Object[]) threadCipherCache.get(threadId);
                    if (objects == null) {
                        objects = new Object[3];
                        objects[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        objects[1] = SecretKeyFactory.getInstance("DES");
                        objects[2] = new IvParameterSpec(new byte[8]);
                        threadCipherCache.put(threadId, objects);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(new StringBuilder().toString(), e);
                }

                {
                    // Same big-endian split as in the static initializer, taken from this call's
                    // tmp.
                    final byte[] bytes = new byte[8];
                    bytes[0] = (byte) (tmp >>> 56L);
                    for (int i = 1; i < 8; ++i) {
                        bytes[i] = (byte) (tmp << 8 * i >>> 56L);
                    }
                    final SecretKey generateSecret = ((SecretKeyFactory) objects[1]).generateSecret(new DESKeySpec(bytes));
                    ((Cipher) objects[0]).init(Cipher.DECRYPT_MODE, generateSecret, (IvParameterSpec) objects[2]);
                }
                // The ciphertext is turned back into bytes with ISO-8859-1, decrypted and decoded,
                // then stored so later calls for the slot skip this block.
                decryptedStrings[id] = decodeString(
                        ((Cipher) objects[0]).doFinal(
                                lookupStrings[id].getBytes("ISO-8859-1")));
            }
            return decryptedStrings[id];

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Runs on the first call through a site: decrypts the string for the given id and long, then
     * retargets the site to a constant handle that ignores its int and long, so later calls return
     * the string without decrypting.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        final String constant = decryptString((Integer) args[0], (Long) args[1]);
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, constant), 0, int.class, long.class));
        return constant;
    }

    /**
     * Builds a MutableCallSite of the requested type, with (int, long)String as decryptStringType
     * gives, whose first target collects the call's arguments into an Object[] and forwards them
     * to the constant bootstrap together with lookup, site and name.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite site = new MutableCallSite(methodType);
        try {
            final MethodHandle handle = MethodHandles.insertArguments(
                    constantBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()),
                    0, lookup, site, name);
            // explicitCastArguments adapts the bootstrap's Object return to the site's String
            // return so the target type matches the site exactly.
            final MethodHandle asType = MethodHandles.explicitCastArguments(handle, methodType);
            site.setTarget(asType);
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("")
                    .append("").append(name).append("").append(methodType.toString()).toString(), e);
        }
        return site;
    }

    /**
     * The type parameter is inferred as RuntimeException at call sites, letting checked exceptions
     * be rethrown without a throws clause; it never returns, and the return type lets callers
     * write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // noinspection unchecked
        throw (T) t;
    }

    /**
     * Holds a resolved value or the LinkageError raised while resolving it, so a failure is cached
     * and rethrown on every later use, in the way the JVM treats a failed call-site link.
     */
    private static final class LinkageCell {

        /**
         * Slots 0, 2, 3 and 4 hold the call sites of resolveString0 to resolveString3, slot 1 the
         * site bootstrap handle and slot 5 the constant bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win; reading the slot back makes racing threads all
         * use that same cell.
         */
        static LinkageCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new LinkageCell(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap and checks the result is a CallSite whose target type equals
         * args[2]; Errors propagate as they are and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            final Object site;
            try {
                site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return site;
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first; args[2] must be
         * a Class, and the result is cast to it through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            final Object result;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Class<?> typeClass = (Class<?>) args[2];
                final Object constantResult = bootstrap.invokeWithArguments(args);
                result = MethodHandles.identity(typeClass).invoke(constantResult);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        /**
         * Maps a reflective exception to the matching linkage error, falling back to
         * IncompatibleClassChangeError, or returns the cause itself when it is already a
         * LinkageError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used where the caught throwable may be checked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

    /**
     * Looks up, once per slot, the static method of this class with siteBootstrapType's signature,
     * the signature bootstrapSite has, and caches either the handle or the lookup failure.
     */
    private static MethodHandle siteBootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final MethodHandle handle = lookup.findStatic(RedstoneRailListener.class, new StringBuilder().toString(), siteBootstrapType());
                cell = LinkageCell.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the shape LinkageCell.site invokes with.
     */
    private static MethodType siteBootstrapType() {
        final Class<?>[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * (int, long) returning String, the type every resolveString site is built with and invoked
     * at.
     */
    private static MethodType decryptStringType() {
        final Class<?>[] params = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Links slot 0's call site on first use, then calls its target with id and c; the first call
     * decrypts and relinks, later calls return the cached constant.
     */
    private static String resolveString0(int id, long c) {
        LinkageCell indy = LinkageCell.cells.get(0);
        if (indy == null) {
            try {
                final MethodHandle target = siteBootstrapHandle();
                indy = LinkageCell.keep(0,
                        LinkageCell.site(
                                target, MethodHandles.lookup(), new StringBuilder().toString(), decryptStringType()),
                        null);
            } catch (LinkageError e) {
                indy = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which the String cast and the
            // int and long parameters supply.
            return (String) ((CallSite) indy.get()).getTarget().invokeExact(id, c);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same as resolveString0 but with its own site in slot 2, so each resolver caches its own
     * string.
     */
    private static String resolveString1(int id, long c) {
        LinkageCell indy = LinkageCell.cells.get(2);
        if (indy == null) {
            try {
                final MethodHandle target = siteBootstrapHandle();
                indy = LinkageCell.keep(2,
                        LinkageCell.site(
                                target, MethodHandles.lookup(), new StringBuilder().toString(), decryptStringType()),
                        null);
            } catch (LinkageError e) {
                indy = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) indy.get()).getTarget().invokeExact(id, c);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same pattern as resolveString0, using slot 3.
     */
    private static String resolveString2(int id, long c) {
        LinkageCell indy = LinkageCell.cells.get(3);
        if (indy == null) {
            try {
                final MethodHandle target = siteBootstrapHandle();
                indy = LinkageCell.keep(3,
                        LinkageCell.site(
                                target, MethodHandles.lookup(), new StringBuilder().toString(), decryptStringType()),
                        null);
            } catch (LinkageError e) {
                indy = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) indy.get()).getTarget().invokeExact(id, c);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Looks up and caches in slot 5 the static method with constantBootstrapType's signature, the
     * one bootstrapConstant has, or the failure from looking it up.
     */
    private static MethodHandle constantBootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final MethodHandle handle = lookup.findStatic(RedstoneRailListener.class, new StringBuilder().toString(), constantBootstrapType());
                cell = LinkageCell.keep(5, handle, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(5, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(5, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, MutableCallSite, String, Object[]) returning Object; bootstrapSite prepends the
     * first three and collects the call's own arguments into the array.
     */
    private static MethodType constantBootstrapType() {
        final Class<?>[] params = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Same pattern as resolveString0, using slot 4.
     */
    private static String resolveString3(int id, long c) {
        LinkageCell indy = LinkageCell.cells.get(4);
        if (indy == null) {
            try {
                final MethodHandle target = siteBootstrapHandle();
                indy = LinkageCell.keep(4,
                        LinkageCell.site(
                                target, MethodHandles.lookup(), new StringBuilder().toString(), decryptStringType()),
                        null);
            } catch (LinkageError e) {
                indy = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) indy.get()).getTarget().invokeExact(id, c);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

}
