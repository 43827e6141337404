/*
 * Loads a YAML configuration for a Bukkit plugin from either the plugin's data folder or a
 * directory built from the server's world container, and copies the bundled resource first when
 * the file is absent. It then serves typed reads and saves over the loaded FileConfiguration. Each
 * accessor takes its inputs packed in an Object array, with the path at index 0 and any fallback
 * at index 1. Strings the constructor needs are made at runtime by DES-decrypting entries of a
 * static table under a seed derived from the caller's numbers and the class key. Those lookups go
 * through mutable call sites whose first link is kept in CallSiteLinker's cells, and which are
 * then rebound to return a constant string.
 */
package it.jalvedex.anticheat;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigFile {
    private final File file;
    private final String fileName;
    private FileConfiguration config;
    /**
     * Class-wide long that is XORed with every seed passed in, so callers' numbers only become
     * usable seeds after mixing with it.
     */
    private static final long key = 5657437975479L;
    /**
     * Encrypted table entries, one per slot, filled once in the static initializer and read by
     * decryptEntry.
     */
    private static final String[] lookupTable;
    /**
     * Decrypted strings by slot, with the same three slots as lookupTable; a null entry means that
     * slot has not been decrypted yet.
     */
    private static final String[] cache;
    /**
     * Cipher, key factory and IV per thread id, so threads do not share one Cipher instance, which
     * keeps per-call state during init and doFinal.
     */
    private static final Map threadCiphers;

    static {
        try {
            threadCiphers = new HashMap(13);
            // The table key comes from the class key mixed with a fixed value, not from any caller
            // seed.
            long seed = key ^ 0x240f696f397bL;
            Cipher desCipher;
            Cipher cipher = desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit seed into 8 key bytes, most significant first: byte i is bits
            // 63-8i down to 56-8i, so a seed of 0x0102030405060708 gives bytes 1, 2, through 8.
            keyBytes[0] = (byte)(int)(seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(int)(seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, and decryptEntry uses the
            // same IV, so both paths decrypt alike.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[3];
            int count = 0;
            String packed = "";
            int length = "".length();
            char chunk = '\u0010';
            int offset = -1;
            // Reads the packed text as chunks: the first is 16 chars long, and each later chunk is
            // preceded by one char giving its length, so offset skips that length char before each
            // substring.
            while (true) {
                // ISO-8859-1 maps each char 0 to 255 to a single byte, which turns the stored
                // chars back into raw ciphertext without change.
                decoded[count++] = decodeBytes((byte[])desCipher.doFinal(packed.substring(++offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
                if ((offset += chunk) >= length) break;
                chunk = packed.charAt(offset);
            }
            lookupTable = decoded;
            cache = new String[3];
        }
        catch (Throwable thrown) {
            // Any failure while building the table escapes class initialization unwrapped, so the
            // class fails to load.
            throw ConfigFile.rethrowUnchecked(thrown);
        }
    }

    /**
     * seedHigh fills the top 32 bits and only the low 32 bits of seedLow are kept, zero-extended:
     * seedHigh 1 and seedLow 2 give 0x0000000100000002 before the XOR with key. The sign of
     * seedLow also chooses the file name and whether loading happens at all.
     */
    public ConfigFile(int seedHigh, JavaPlugin plugin, String path, boolean useServerRoot, long seedLow) {
        long mixed = ((long)seedHigh << 32 | seedLow << 32 >>> 32) ^ key;
        // A second seed, handed to loadConfig, which XORs it with key again.
        long mixedB = mixed ^ 0x355334aefa15L;
        String marker = FlowToken.get();
        // Decides whether path already carries the suffix that the decrypted string gives.
        boolean endsWith = path.endsWith(ConfigFile.decryptFirst(3007, 0xa840a7bb2b03678L ^ mixed));
        boolean serverRoot;
        if (marker == null) {
            // without a marker the name stays unset and the suffix check picks the location
            this.fileName = null;
            serverRoot = endsWith;
        } else {
            // With a marker present, the suffix is appended when missing, so path and fileName
            // both end with it.
            if (!endsWith) {
                path = path + ConfigFile.decryptSecond(11679, 0x8d3da72e4c4905aL ^ mixed);
            }
            // A non-negative seedLow names the resource after the full path; a negative one uses
            // the marker string instead.
            this.fileName = seedLow >= 0L ? path : marker;
            serverRoot = useServerRoot;
        }
        File target = null;
        // Builds the server-root location from the world container's absolute path, two levels up,
        // plus a decrypted suffix. An absolute container of /a/b/c gives parent /a/b and root /a,
        // and path is then resolved under root plus that suffix.
        if (serverRoot) {
            File worldContainer = Bukkit.getServer().getWorldContainer();
            File absolute = worldContainer.getAbsoluteFile();
            File parent = absolute.getParentFile();
            String root = parent.getParent();
            target = new File(root + ConfigFile.decryptThird(14862, 0x74798d4d6d3107c8L ^ mixed), path);
            // A negative seedLow stops here with the file chosen but no load, so config stays null
            // and the getters have nothing to read.
            if (seedLow < 0L) {
                this.file = target;
                return;
            }
        }
        // Falls back to the plugin data folder when no server root is wanted, or when no marker is
        // present; in that case a server-root target computed above is replaced.
        if (!serverRoot || marker == null) {
            target = new File(plugin.getDataFolder(), path);
        }
        this.file = target;
        // loadConfig reads the seed from index 0 and the plugin from index 1, so this order must
        // match.
        Object[] loadArgs = new Object[2];
        loadArgs[1] = plugin;
        loadArgs[0] = mixedB;
        this.loadConfig(loadArgs);
    }

    /**
     * Requires this.file to be set first, since it is both the existence check and the load
     * target.
     */
    private void loadConfig(Object[] args) {
        long seed = (Long)args[0];
        JavaPlugin plugin = (JavaPlugin)args[1];
        seed = key ^ seed;
        String marker = FlowToken.get();
        if (marker != null) {
            // Only a missing file gets its parent directories created and the bundled resource
            // named fileName copied; false tells saveResource not to replace an existing file.
            if (!this.file.exists()) {
                this.file.getParentFile().mkdirs();
                plugin.saveResource(this.fileName, false);
            }
            // A fresh YamlConfiguration is created only when a marker is present; otherwise config
            // keeps its previous value.
            this.config = new YamlConfiguration();
        }
        try {
            this.config.load(this.file);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes the in-memory config back to the same file it was loaded from; the args array is not
     * read, and IO failures are printed rather than thrown.
     */
    public void save(Object[] args) {
        try {
            this.config.save(this.file);
        }
        catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    public FileConfiguration getConfig(Object[] args) {
        return this.config;
    }

    /**
     * Without a fallback, a missing or non-numeric path yields Bukkit's default for getInt, which
     * is 0 unless defaults say otherwise.
     */
    public int getInt(Object[] args) {
        String path = (String)args[0];
        return this.config.getInt(path);
    }

    /**
     * args[1] must be an Integer: another type throws ClassCastException, and null throws
     * NullPointerException on unboxing before the config is consulted.
     */
    public int getIntOrDefault(Object[] args) {
        String path = (String)args[0];
        int fallback = (Integer)args[1];
        return this.config.getInt(path, fallback);
    }

    public String getString(Object[] args) {
        String path = (String)args[0];
        return this.config.getString(path);
    }

    /**
     * The fallback is returned when the path is absent; args[1] may be null, which makes this
     * behave like getString.
     */
    public String getStringOrDefault(Object[] args) {
        String path = (String)args[0];
        String fallback = (String)args[1];
        return this.config.getString(path, fallback);
    }

    public double getDouble(Object[] args) {
        String path = (String)args[0];
        return this.config.getDouble(path);
    }

    /**
     * As with the other OrDefault reads, the boxed fallback in args[1] is unboxed, so it must be a
     * non-null Double and not, for example, an Integer.
     */
    public double getDoubleOrDefault(Object[] args) {
        String path = (String)args[0];
        double fallback = (Double)args[1];
        return this.config.getDouble(path, fallback);
    }

    public boolean getBoolean(Object[] args) {
        String path = (String)args[0];
        return this.config.getBoolean(path);
    }

    /**
     * The fallback is used when the path is missing or does not hold a boolean, per Bukkit's
     * getBoolean(path, def).
     */
    public boolean getBooleanOrDefault(Object[] args) {
        String path = (String)args[0];
        boolean fallback = (Boolean)args[1];
        return this.config.getBoolean(path, fallback);
    }

    public long getLong(Object[] args) {
        String path = (String)args[0];
        return this.config.getLong(path);
    }

    /**
     * args[1] must be a Long; an Integer there fails the cast even though its value would fit.
     */
    public long getLongOrDefault(Object[] args) {
        String path = (String)args[0];
        long fallback = (Long)args[1];
        return this.config.getLong(path, fallback);
    }

    public List getList(Object[] args) {
        String path = (String)args[0];
        return this.config.getList(path);
    }

    public List getListOrDefault(Object[] args) {
        String path = (String)args[0];
        List fallback = (List)args[1];
        return this.config.getList(path, fallback);
    }

    /**
     * Bukkit returns a list of strings, empty rather than null when the path holds no list.
     */
    public List getStringList(Object[] args) {
        String path = (String)args[0];
        return this.config.getStringList(path);
    }

    /**
     * Returns null when the path is missing or is not a section, so callers must check before
     * reading children.
     */
    public ConfigurationSection getSection(Object[] args) {
        String path = (String)args[0];
        return this.config.getConfigurationSection(path);
    }

    /**
     * Decodes bytes in UTF-8 style. Lead bytes below 0xC0 become one char as they are, 0xC0 to
     * 0xDF start two-byte forms, and higher ones start three-byte forms. For example, C3 A9 gives
     * (3 << 6) | 0x29 = 0xE9, and E2 82 AC gives (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
     */
    private static String decodeBytes(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int count = 0;
        int index = 0;
        int length = bytes.length;
        while (index < length) {
            int value;
            if ((value = 255 & bytes[index++]) < 192) {
                chars[count++] = (char)value;
                continue;
            }
            if (value < 224) {
                char high = (char)(value & 0x1F);
                value = bytes[index++];
                char decoded = (char)(high << 6 | (char)(value & 0x3F));
                chars[count++] = decoded;
                continue;
            }
            // three-byte sequences need two more bytes after the lead byte
            if (index >= length - 1) continue;
            char high = (char)(value & 0xF);
            value = bytes[index++];
            char partial = (char)(high << 12 | (char)(value & 0x3F) << 6);
            value = bytes[index++];
            char decoded = (char)(partial | (char)(value & 0x3F));
            chars[count++] = decoded;
        }
        return new String(chars, 0, count);
    }

    // decrypts the selected table entry once per slot and caches it
    private static String decryptEntry(int slot, long seed) {
        try {
            // The caller's slot is XORed with the low 15 bits of the seed and 0x2AC1, so only a
            // slot value matched to its seed lands in 0 to 2 and reaches a real table entry.
            if (cache[slot = slot ^ (int)(seed & 0x7FFFL) ^ 0x2AC1] == null) {
                Object[] ciphers;
                try {
                    // Cipher objects are created lazily per thread id and reused on later calls
                    // from that thread.
                    Long threadId = Thread.currentThread().getId();
                    if ((ciphers = (Object[])threadCiphers.get(threadId)) == null) {
                        Object[] created = new Object[3];
                        created[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        created[1] = SecretKeyFactory.getInstance("DES");
                        created[2] = new IvParameterSpec(new byte[8]);
                        ciphers = created;
                        threadCiphers.put(threadId, created);
                    }
                }
                catch (Exception exception) {
                    throw new RuntimeException("", exception);
                }
                // Same most-significant-first byte split as in the static initializer, but from
                // the caller's seed, so each slot needs its matching seed to decrypt correctly.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(int)(seed >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)(int)(seed << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(keySpec);
                ((Cipher)ciphers[0]).init(2, secretKey, (IvParameterSpec)ciphers[2]);
                byte[] encrypted = lookupTable[slot].getBytes("ISO-8859-1");
                // The decrypted text is cached in the slot, so later calls with the same resolved
                // slot skip the cipher work and return the same string.
                cache[slot] = ConfigFile.decodeBytes(((Cipher)ciphers[0]).doFinal(encrypted));
            }
            return cache[slot];
        }
        catch (Throwable thrown) {
            throw ConfigFile.rethrowUnchecked(thrown);
        }
    }

    /**
     * Runs on the first call through a site: it decrypts once, then rebinds the site to a constant
     * that ignores its (int, long) arguments. Every later call through that site returns this
     * string, whatever slot and seed are passed.
     */
    private static Object linkStringSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = ConfigFile.decryptEntry((Integer)args[0], (Long)args[1]);
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, new Class[]{Integer.TYPE, Long.TYPE}));
        return value;
    }

    /**
     * The initial target is the handle from stringSiteHandle, with lookup, site and name bound
     * first and the call's own arguments collected into an Object array. It is cast to methodType
     * so the site accepts (int, long) and yields String.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite site = new MutableCallSite(methodType);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(ConfigFile.stringSiteHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{lookup, site, name}), methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(" : " + name + " : " + methodType.toString(), exception);
        }
        return site;
    }

    /**
     * The unchecked generic cast lets any Throwable, checked or not, propagate without being
     * declared; the RuntimeException return type lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this method's call site. A LinkageError from linking is stored too, so every
     * later call rethrows it instead of retrying.
     */
    private static String decryptFirst(int slot, long seed) {
        CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(ConfigFile.callSiteHandle(), MethodHandles.lookup(), "", ConfigFile.stringEntryType()), null);
            }
            catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call's types to match the site exactly, here (int, long)
            // returning String, which the String cast and primitive arguments supply.
            return (String)((CallSite)linker.get()).getTarget().invokeExact(slot, seed);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle, whose type is given by callSiteType; reflective lookup
     * failures are turned into matching LinkageErrors before they are stored.
     */
    private static MethodHandle callSiteHandle() {
        CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ConfigFile.class, "", ConfigFile.callSiteType()), null);
            }
            catch (ReflectiveOperationException reflectiveError) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveError));
            }
            catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linker.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the signature of bootstrapCallSite.
     */
    private static MethodType callSiteType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (int, long) returning String, the type each decrypting call site must have;
     * CallSiteLinker.site checks the target against it.
     */
    private static MethodType stringEntryType() {
        Class[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decryptFirst, but using cell 2, so this caller gets its own call site and
     * its own constant after the first call.
     */
    private static String decryptSecond(int slot, long seed) {
        CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(ConfigFile.callSiteHandle(), MethodHandles.lookup(), "", ConfigFile.stringEntryType()), null);
            }
            catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(slot, seed);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern again with cell 3; cells 0, 2 and 3 each pin one string to one caller.
     */
    private static String decryptThird(int slot, long seed) {
        CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(ConfigFile.callSiteHandle(), MethodHandles.lookup(), "", ConfigFile.stringEntryType()), null);
            }
            catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(slot, seed);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 4 caches the handle whose type is given by stringSiteType, with failures stored as
     * LinkageErrors like cell 1.
     */
    private static MethodHandle stringSiteHandle() {
        CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, MethodHandles.lookup().findStatic(ConfigFile.class, "", ConfigFile.stringSiteType()), null);
            }
            catch (ReflectiveOperationException reflectiveError) {
                linker = CallSiteLinker.keep(4, null, CallSiteLinker.failure(reflectiveError));
            }
            catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linker.get();
    }

    /**
     * (Lookup, MutableCallSite, String, Object[]) returning Object, matching linkStringSite's
     * parameters.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError met while linking it, stored once per cell.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first holder stored in a cell, so threads racing on a
            // first call all return the same stored result.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return (CallSiteLinker)cells.get(cell);
        }

        /**
         * Rethrows a stored linking error on every call, so a failed cell fails each time in the
         * same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] is the requested MethodType; the site is accepted only if the bootstrap
         * returned a CallSite whose target has exactly that type. Non-Error failures are wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

        /**
         * Accepts only a bootstrap that takes a Lookup first and at least two parameters, then
         * casts its result to the class in arguments[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error,
         * with IncompatibleClassChangeError when nothing matches, and the original or its cause is
         * kept as the cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(thrown.getMessage());
            }
            linkageError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
