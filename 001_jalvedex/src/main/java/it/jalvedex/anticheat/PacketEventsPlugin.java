/*
 * Sets up and loads the PacketEvents API in onLoad. In onEnable it chooses either Bukkit's own
 * config or a ConfigFile-backed one, then builds the LpxPluginImpl that onDisable shuts down.
 * Config keys and file names are fetched through resolveString methods rather than written as
 * literals. Each of these lazily links a MutableCallSite; the site's first call runs decrypt on an
 * entry of the table built by the static initializer, then relinks the site to return that string
 * directly. Linkage.cells keeps, per slot, the first linked handle or LinkageError stored, and a
 * static disabled flag steers onEnable and reload.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.LPXPlugin;
import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.factory.spigot.SpigotPacketEventsBuilder;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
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

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class PacketEventsPlugin extends JavaPlugin implements LPXPlugin {

    /**
     * Built in onEnable and used by onDisable; null until onEnable runs.
     */
    private LPX lpx;
    /**
     * Returned by getConfig; it stays null until onEnable, so getConfig called before then yields
     * null.
     */
    private FileConfiguration config;

    @Override
    public void onLoad() {
        // The API must be set first, because the settings chain and load below both reach it
        // through PacketEvents.getAPI().
        PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
        boolean active = isActive();
        PacketEvents.getAPI().getSettings()
                .reEncodeByDefault(false)
                .checkForUpdates(false)
                .fullStackTrace(true)
                .kickOnPacketException(true)
                .preViaInjection(true);
        // Runs after the settings chain, so those options are already applied when loading starts.
        PacketEvents.getAPI().load();
        if (!active) {
            PacketWrapper.JJ(new String[4]);
        }
    }

    @Override
    public void onEnable() {
        // Each method XORs the class key with its own constant, so the same key gives a different
        // seed per method; the resulting longs are cut into the ints passed to ConfigFile and
        // LpxPluginImpl.
        final long seed = key ^ 0x6b210c975ff1L;
        // Constructor key parts are derived from the class key
        final long configParts = seed ^ 0x29f75b0a9603L;
        // configId takes the high 32 bits and configFlags the low 32, since shifting left 32 then
        // unsigned right 32 clears the top half; for configParts 0x0000000500000007 this gives 5
        // and 7.
        final int configId = (int) (configParts >>> 32);
        final long configFlags = configParts << 32 >>> 32;
        final long implParts = seed ^ 0x7248c5defb3eL;
        // implParts is cut into the high 32 bits, bits 16 to 31 and the low 16 bits; for
        // 0x0000000100020003 they are 1, 2 and 3, the last passed as a char.
        final int implFirst = (int) (implParts >>> 32);
        final int implSecond = (int) (implParts << 32 >>> 48);
        final int implThird = (int) (implParts << 48 >>> 48);
        final boolean disabled = isDisabled();
        // super.getConfig is Bukkit's own config; the overridden getConfig would still return the
        // null field here.
        FileConfiguration config = super.getConfig();
        // Bukkit's config is replaced by the ConfigFile one only when the plugin is not disabled
        // and the resolved boolean key is true; a missing key counts as false.
        if (!disabled && config.getBoolean(resolveString0(32514, 0x3d1b20434d21e4d1L ^ seed), false)) {
            config = new ConfigFile(configId, this, resolveString1(18059, 0x2659de45ce41dd5bL ^ seed), true, configFlags).getConfig(new Object[]{});
        }
        this.config = config;
        this.lpx = new LpxPluginImpl(this, implFirst, implSecond, (char) implThird);
        if (PacketWrapper.TY() != null) {
            return;
        }
        // Reached only when the check above yields null; the static flag is then set to the
        // opposite of the value read at the top of this method.
        setDisabled(!disabled);
    }

    @Override
    public void onDisable() {
        if (isDisabled() || this.lpx != null) {
            this.lpx.disable(true);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        // Returns the field set by onEnable or reload, so callers get the ConfigFile-backed config
        // when that option is on.
        return config;
    }

    @Override
    public void reload() {
        // Uses the same pattern as onEnable with this method's own constants; configParts is split
        // into its high and low 32 bits for the ConfigFile constructor.
        final long seed = key ^ 0x1a688e712cd4L;
        final long configParts = seed ^ 0x58bed9ece526L;
        final boolean active = isActive();
        // superGetConfig reads the flag from Bukkit's config even while the field holds a
        // ConfigFile config.
        if (active && superGetConfig().getBoolean(resolveString2(30205, 0x2ca626751b221d09L ^ seed), false)) {
            this.config = new ConfigFile((int) (configParts >>> 32), this, resolveString3(10754, 0x419f8ace82f4c2f5L ^ seed), true, configParts << 32 >>> 32).getConfig(new Object[]{});
            return;
        }
        // When not active, Bukkit's config is not reloaded from disk, and the field is reset to
        // whatever Bukkit already holds.
        if (active) {
            super.reloadConfig();
        }
        this.config = super.getConfig();
    }

    /**
     * Static, so one value is shared by every instance and is written only through setDisabled.
     */
    private static boolean disabled = false;

    public static void setDisabled(boolean disabled) {
        PacketEventsPlugin.disabled = disabled;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public static boolean isActive() {
        return !isDisabled();
    }

    /**
     * Bytes below 192 become one char each, 192 to 223 start a two-byte form and 224 and up a
     * three-byte form; for 0xC3 0xA9, (3 << 6) | 0x29 gives 0xE9. A three-byte lead within the
     * last two bytes is dropped, and output can be shorter than the input, hence the count passed
     * to new String.
     */
    private static String decodeModifiedUtf8(final byte[] bytes) {
        final int count = bytes.length;
        final char[] chars = new char[count];
        int output = 0;
        for (int index = 0; index < count; index++) {
            int current = bytes[index] & 255;
            if (current < 192) {
                chars[output++] = (char) current;
            } else if (current < 224) {
                chars[output++] = (char) ((current & 31) << 6
                        | bytes[++index] & 63);
            } else if (index < count - 2) {
                chars[output++] = (char) ((current & 15) << 12
                        | (bytes[++index] & 63) << 6 | bytes[++index] & 63);
            }
        }
        return new String(chars, 0, output);
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, leaves undeclared; callers write
     * throw rethrow(t) to satisfy the compiler while the original exception propagates unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t)
            throws T {
        throw (T) t;
    }

    /**
     * Filled by the static initializer; decrypt decodes each entry a second time with a key from
     * its caller's seed.
     */
    private static final String[] cipherTexts;

    /**
     * Same length as cipherTexts; an entry stays null until decrypt first fills it, and from then
     * on it is returned without decrypting again.
     */
    private static final String[] decryptedCache;

    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so Cipher objects, which
     * hold state between init and doFinal, are not shared between threads.
     */
    private static final Map threadCache = new HashMap(13);

    /**
     * Base of every seed in this class; each method XORs it with its own constant.
     */
    private static final long key = 85862623112515L;

    // Decrypts the string at the index derived from the arguments and caches it
    private static String decrypt(final int index, final long seedValue) {
        try {
            // Only the low 15 bits of the seed take part; the XOR with index and the fixed
            // constant must land in 0 to 3, or the array access throws.
            final int trueIndex = index ^ (int) (seedValue & 0x7fffL) ^ 0x2961;
            if (decryptedCache[trueIndex] == null) {
                Object[] variables;
                try {
                    final Long threadId = Thread.currentThread().getId();
                    variables = (Object[]) threadCache.get(threadId);
                    if (variables == null) {
                        variables = new Object[] {
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8]) };
                        threadCache.put(threadId, variables);
                    }
                } catch (final Exception e) {
                    throw new RuntimeException("", e);
                }
                // The key is the seed's eight bytes in big-endian order: byte i is the seed
                // shifted left by 8*i and then right by 56.
                final byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (seedValue >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (seedValue << i * 8 >>> 56);
                }
                final DESKeySpec keySpec = new DESKeySpec(keyBytes);
                // Mode 2 in the init call below is Cipher.DECRYPT_MODE.
                final SecretKey key = ((SecretKeyFactory) variables[1])
                        .generateSecret(keySpec);
                ((Cipher) variables[0]).init(2, key,
                        (IvParameterSpec) variables[2]);
                // ISO-8859-1 maps each char from 0 to 255 to one byte, so the stored string gives
                // back its exact bytes.
                final byte[] cipherBytes = cipherTexts[trueIndex]
                        .getBytes("ISO-8859-1");
                decryptedCache[trueIndex] = decodeModifiedUtf8(
                        ((Cipher) variables[0]).doFinal(cipherBytes));
            }
            // Later calls reaching the same derived index return this cached value even if
            // seedValue differs.
            return decryptedCache[trueIndex];
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static Object bootstrapStringConstant(final Lookup lookup,
            final MutableCallSite callSite, final String name,
            final Object[] additional) {
        // additional holds the site's collected call arguments: the int index first, then the long
        // seed.
        final int index = (Integer) additional[0];
        final long encodedKey = (Long) additional[1];
        final String value = decrypt(index, encodedKey);
        // The site is relinked to a constant that drops its int and long arguments, so later calls
        // return the string without running decrypt.
        final MethodHandle constant = MethodHandles
                .constant(String.class, value);
        final MethodHandle adapted = MethodHandles.dropArguments(constant, 0,
                int.class, long.class);
        final MethodHandle target = adapted;
        callSite.setTarget(target);
        // Serves the call that triggered linking; explicitCastArguments in bootstrap turns this
        // Object back into a String.
        return value;
    }

    // Links a string call site to the decrypting constant handle
    private static CallSite bootstrap(final Lookup lookup, final String name,
            final MethodType type) {
        // The initial target collects the call's arguments into an Object[] and passes them, after
        // lookup, site and name, to the handle from collectorHandle; explicitCastArguments then
        // fits it to the site's type, such as (int, long) String.
        final MutableCallSite cs = new MutableCallSite(type);
        try {
            final MethodHandle delegated = collectorHandle().asCollector(
                    Object[].class, type.parameterCount());
            final MethodHandle constantHandle = MethodHandles
                    .insertArguments(delegated, 0, lookup, cs, name);
            final MethodHandle target = MethodHandles
                    .explicitCastArguments(constantHandle, type);
            cs.setTarget(target);
        } catch (final Exception e) {
            // A lookup or adaptation failure is wrapped with the site's name and type in the
            // message.
            throw new RuntimeException(
                    "" + "" + name + ""
                            + type.toString(), e);
        }
        return cs;
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches a handle to a static method of this class with bootstrapType's signature;
        // a lookup failure is converted to a LinkageError and cached too, so every later call
        // rethrows it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                final MethodHandle internal = MethodHandles.lookup()
                        .findStatic(PacketEventsPlugin.class, "",
                                bootstrapType());
                linked = Linkage.keep(1, internal, null);
            } catch (final ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] {
                Lookup.class, String.class, MethodType.class });
    }

    /**
     * The signature of every resolveString site is an int id and a long seed in and a String out;
     * invokeExact in those methods needs exactly this shape.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class,
                new Class[] { int.class, long.class });
    }

    /**
     * Needed because getConfig is overridden to return the field; this reaches Bukkit's own config
     * instead.
     */
    private FileConfiguration superGetConfig() {
        return super.getConfig();
    }

    // Decrypts the string table with a DES key derived from the class key
    static {
        try {
            // The table key is derived from the class key and laid out big-endian, the same way as
            // in decrypt.
            final long seedValue = key ^ 0x5e58c4c0afddL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("DES");
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seedValue >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (seedValue << i * 8 >>> 56);
            }
            final DESKeySpec keySpec = new DESKeySpec(keyBytes);
            final SecretKey desKey = keyFactory.generateSecret(keySpec);
            cipher.init(2, desKey, new IvParameterSpec(new byte[8]));
            final String[] texts = new String[4];
            // The table is read as consecutive segments: the first starts at offset 0 with length
            // size, and each later one is preceded by one char giving its length, which offset++
            // steps over; every decoded segment is interned and stored in order.
            int storedCount = 0;
            String raw = "";
            int segmentCount = raw.length();
            char size = '(';
            int offset = -1;
            outer:
            while (true) {
                offset++;
                String segment = raw.substring(offset, offset + size);
                int phase = -1;
                while (true) {
                    final String decoded = decodeModifiedUtf8(
                            cipher.doFinal(segment.getBytes("ISO-8859-1"))).intern();
                    // Phase -1 covers the first source string; when it runs out, raw is swapped
                    // for a second source and decoding continues in phase 0, which leaves the
                    // outer loop once that source is used up.
                    if (phase == 0) {
                        texts[storedCount++] = decoded;
                        if ((offset += size) < segmentCount) {
                            size = raw.charAt(offset);
                        } else {
                            break outer;
                        }
                    } else {
                        texts[storedCount++] = decoded;
                        if ((offset += size) < segmentCount) {
                            size = raw.charAt(offset);
                            continue outer;
                        }
                        raw = "";
                        segmentCount = "".length();
                        size = '0';
                        offset = -1;
                    }
                    offset++;
                    segment = raw.substring(offset, offset + size);
                    phase = 0;
                }
            }
            // texts holds four entries, matching decryptedCache and decrypt's index range.
            cipherTexts = texts;
            decryptedCache = new String[4];
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; of the six cells, slots 0
     * and 2 to 4 hold the resolveString sites, 1 the bootstrap handle and 5 the collector handle.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int slot, final Object value,
                final LinkageError error) {
            // compareAndSet keeps the first result stored when threads race, and every caller
            // returns that stored one, so all see the same handle or error.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals args[2], the
         * requested MethodType; Errors pass through and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object createSite(final MethodHandle bootstrap,
                final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first; its result passes
         * through an identity handle on the class in args[2], so a value of the wrong type fails
         * with ClassCastException, wrapped as BootstrapMethodError.
         */
        static Object createConstant(final MethodHandle bootstrap,
                final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final MethodHandle unwrap = MethodHandles
                        .identity((Class<?>) args[2]);
                final Object invoked = bootstrap.invokeWithArguments(args);
                return unwrap.invoke(invoked);
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions map to the matching Error, anything else to
         * IncompatibleClassChangeError, with the cause chained.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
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
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(
                final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Slot 0 holds this method's own site; the first call links it and its first invocation
     * decrypts the string, while later calls go straight to the constant handle.
     */
    private static String resolveString0(final int id, final long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.createSite(
                        bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(id, seed);
        } catch (final Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Same as resolveString0, but its site sits in slot 2, so its string is linked and cached
     * separately.
     */
    private static String resolveString1(final int id, final long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.createSite(
                        bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(id, seed);
        } catch (final Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Same as resolveString0, with its own site in slot 3.
     */
    private static String resolveString2(final int id, final long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.createSite(
                        bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(id, seed);
        } catch (final Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Same as resolveString0, with its own site in slot 4.
     */
    private static String resolveString3(final int id, final long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.createSite(
                        bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(id, seed);
        } catch (final Throwable throwable) {
            throw Linkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Slot 5 caches the handle that bootstrap calls with lookup, site, name and the collected
     * arguments, shaped by constantSiteType; failures are cached as LinkageErrors, as in
     * bootstrapHandle.
     */
    private static MethodHandle collectorHandle() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                final MethodHandle internal = MethodHandles.lookup()
                        .findStatic(PacketEventsPlugin.class, "", constantSiteType());
                linked = Linkage.keep(5, internal, null);
            } catch (final ReflectiveOperationException e) {
                linked = Linkage.keep(5, null, Linkage.failure(e));
            } catch (final LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrapStringConstant's parameters: Lookup, MutableCallSite, String and Object[]
     * in, Object out.
     */
    private static MethodType constantSiteType() {
        return MethodType.methodType(Object.class, new Class[] {
                Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }
}
