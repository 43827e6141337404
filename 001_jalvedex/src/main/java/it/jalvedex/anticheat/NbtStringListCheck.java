/*
 * Checks decoded NBT from a player by comparing the size of a string list, stored under a tag name
 * resolved at run time, with a limit that depends on whether the client is 1.14 or newer.
 * loadOptions reads both limits from the configuration and must run before checks, because each
 * limit field stays 0 until then. performCheck mixes a key into the incoming long and forwards to
 * checkNbt, which returns ALLOW when the list is within the limit and otherwise reports the size,
 * limit and version flag before returning DENY. Every tag name, config path segment and flag label
 * is decrypted from a DES-encrypted table built in the static initializer. Each decrypt method
 * links its own cached call site through the Linkage cells, so each string is decrypted only once.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.NBTDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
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

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Limits the size of string lists in decoded NBT data.
 */
public class NbtStringListCheck extends AbstractCheck<NBTDecodeEvent> {
    /**
     * Encrypted entries filled by the static initializer; slot indexes match decodedStringCache
     * one for one.
     */
    private static final String[] decodedStrings;
    /**
     * Lazily filled plaintext for each slot, written the first time decryptString reaches that
     * slot.
     */
    private static final String[] decodedStringCache;
    /**
     * Per-thread cipher objects for decryptString, keyed by thread id and holding {Cipher,
     * SecretKeyFactory, zero IV}.
     */
    private static final Map lookupCache;

    // Base key for the string decoder
    private static final long key21 = 18447127540995L;

    private int olderVersionLimit;  // Max items for <1.14 clients
    private int newerVersionLimit;  // Max items for >=1.14 clients

    public NbtStringListCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public boolean isPreVia() {
        return true;
    }

    /**
     * Both limits come from config paths built from pathKey plus a decrypted segment; Bukkit's
     * getInt yields 0 when a path is missing.
     */
    @Override
    public void loadOptions() {
        // Each decrypt call XORs its own constant with this key, so the low 15 bits of the result
        // select the table slot in decryptString.
        long key = key21 ^ 0x65826283d5fbL;
        long pathKey = key ^ 0x12b60861d41cL;
        FileConfiguration config = getConfig(new Object[0]);
        String olderPath = decryptOlderKey(1120, 0x62e6e2da75ea570eL ^ key);
        this.olderVersionLimit = config.getInt(buildPath(new Object[]{pathKey, olderPath}));
        FileConfiguration newerConfig = getConfig(new Object[0]);
        String newerPath = decryptNewerKey(18859, 0x186264cf85ef1ac6L ^ key);
        this.newerVersionLimit = newerConfig.getInt(buildPath(new Object[]{pathKey, newerPath}));
    }

    /**
     * Expects args as {ProtocolPlayer, Long key, NBTDecodeEvent}, in that order; the key must
     * already carry performCheck's mixing.
     */
    public CheckResult checkNbt(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long key = (Long) args[1];
        NBTDecodeEvent event = (NBTDecodeEvent) args[2];
        key = key21 ^ key;
        long flagKey = key ^ 0x6273b7dad8aeL;
        PacketWrapper[] wrappers = PacketWrappers.getWrappers();
        NBT nbt = event.getNbt();

        // A non-compound NBT value is allowed at once, provided the wrapper array exists.
        if (wrappers != null && !(nbt instanceof NBTCompound)) return CheckResult.ALLOW;
        // The returned list is null when the compound has no string list under the decrypted tag
        // name, which the next step treats as allowed.
        NBTList<NBTString> list = ((NBTCompound) nbt).getStringListTagOrNull(decryptListKey(27247, 0x43789ffa42c24b6L ^ key));

        try {
            if (list == null) return CheckResult.ALLOW; // No string list tag present
        } catch (RuntimeException e) {
            throw unwrap(e);
        }

        boolean isNewerVersion = player.getUser().getClientVersion().isNewerThanOrEquals(ClientVersion.V_1_14);
        int limit;
        // Without wrappers the configured limits are ignored, and the limit is fixed at 1 for
        // 1.14+ clients and 0 for older ones.
        if (wrappers == null) {
            limit = isNewerVersion ? 1 : 0;
        } else {
            limit = isNewerVersion ? newerVersionLimit : olderVersionLimit;
        }

        // The size comparison and flag only happen when the mixed key is positive and wrappers
        // exist; otherwise control falls through to DENY. Example: a 1.14 client with
        // newerVersionLimit 64 and a 65-entry list is flagged with (65, 64, true) and denied,
        // while a 64-entry list is allowed.
        if (key > 0L && wrappers != null) {
            if (list.size() <= limit) {
                return CheckResult.ALLOW;
            }
            FlagInfo[] infos = {
                    FlagInfo.of(decryptFirstFlagName(28600, 0x6416609889932165L ^ key), list.size()),
                    FlagInfo.of(decryptSecondFlagName(8401, 0x5b5e629d1d726e0fL ^ key), limit),
                    FlagInfo.of(decryptThirdFlagName(4177, 0x6f02cea9d6b45e89L ^ key), isNewerVersion)
            };
            // Passes flagKey, the event and the three labelled values to the base class's
            // violation handler.
            handleViolation(new Object[]{flagKey, event, infos});
        }

        return CheckResult.DENY;
    }

    @Override
    public CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long key = (Long) args[1];
        Object input = args[2];
        long innerKey = key ^ 0x303b9caa6c2fL;
        NBTDecodeEvent event = (NBTDecodeEvent) input;
        return checkNbt(new Object[]{player, innerKey, event});
    }

    private static RuntimeException unwrap(RuntimeException x) {
        return x;
    }

    /**
     * The slot is id ^ (key & 0x7fff) ^ 0x7397, so only the key's low 15 bits choose the entry,
     * while all 64 bits form the DES key. A slot is decrypted on its first use only and then
     * served from decodedStringCache.
     */
    private static String decryptString(int id, long key) {
        try {
            int c = id ^ (int) (key & 0x7fffL) ^ 0x7397;
            if (decodedStringCache[c] == null) {
                Object[] lookup;
                try {
                    // The cipher objects are reused per thread because a Cipher carries state
                    // between init and doFinal.
                    Long idx = Thread.currentThread().getId();
                    lookup = (Object[])lookupCache.get(idx);
                    if (lookup == null) {
                        lookup = new Object[3];
                        lookup[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        lookup[1] = SecretKeyFactory.getInstance("DES");
                        lookup[2] = new IvParameterSpec(new byte[8]);
                        lookupCache.put(idx, lookup);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)((int)(key >>> 56));

                for(int i = 1; i < keyBytes.length; ++i) {
                    // Shifting left by i*8 and then unsigned right by 56 isolates byte i, counting
                    // from the top; for a key 0x0102030405060708, i = 1 yields 0x02.
                    keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey keyObj = ((SecretKeyFactory)lookup[1]).generateSecret(keySpec);
                ((Cipher)lookup[0]).init(2, keyObj, (IvParameterSpec)lookup[2]);
                // ISO-8859-1 turns each stored char in 0–255 into exactly one byte, recovering the
                // raw ciphertext.
                byte[] encBytes = decodedStrings[c].getBytes("ISO-8859-1");
                decodedStringCache[c] = decodeUtf8(((Cipher)lookup[0]).doFinal(encBytes));
            }

            return decodedStringCache[c];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences by hand, and strSize counts the chars actually
     * produced. Bytes below 192 are copied as they are. A lead byte from 192 to 223 joins with one
     * following byte; for example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9. A higher lead byte
     * joins with two following bytes only if two remain, and is otherwise dropped.
     */
    private static String decodeUtf8(byte[] input) {
        char[] chars = new char[input.length];
        int strSize = 0;

        for(int i = 0; i < chars.length; ++i) {
            int x = input[i] & 0xff;
            if (x < 192) {
                chars[strSize++] = (char)x;
            } else if (x < 224) {
                chars[strSize++] = (char)(((char)(x & 0x1f) << 6) | (char)(input[++i] & 0x3f));
            } else if (i < chars.length - 2) {
                chars[strSize++] = (char)(((char)(x & 0xf) << 12) | (char)(input[++i] & 0x3f) << 6 | (char)(input[++i] & 0x3f));
            }
        }

        return new String(chars, 0, strSize);
    }

    // Decrypts the string once, then binds the call site to it as a constant
    private static Object resolveString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // dropArguments gives the constant the site's (int, long)String shape, so later
        // invokeExact calls return the value without decrypting again.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown as it is. The
     * RuntimeException return type only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Resolves the handle that bootstrap installs as every site's first target, with
     * constantSiteType's signature. It is cached in cell 7 together with any linkage failure, so a
     * failed lookup is rethrown on each later call.
     */
    private static MethodHandle constantBootstrapHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage c = (Linkage)cells.get(7);
        if (c == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(NbtStringListCheck.class, "", constantSiteType());
                return (MethodHandle)Linkage.keep(7, handle, null).get();
            } catch (ReflectiveOperationException e) {
                return (MethodHandle)Linkage.keep(7, null, Linkage.failure(e)).get();
            } catch (LinkageError e) {
                return (MethodHandle)Linkage.keep(7, null, e).get();
            }
        } else {
            return (MethodHandle)c.get();
        }
    }

    /**
     * Cell 0 holds a call site made by calling the bootstrap handle. Until resolveString rebinds
     * the site, invoking it decrypts the string; afterwards it returns the cached constant.
     * decryptNewerKey, decryptListKey and the three flag-name methods repeat this pattern with
     * cells 2–6.
     */
    private static String decryptOlderKey(int idx, long key) {
        Linkage c = Linkage.cells.get(0);
        if (c == null) {
            try {
                Object site = Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                c = Linkage.keep(0, site, null);
            } catch (LinkageError e) {
                c = Linkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String type, which bootstrap ensures with
            // explicitCastArguments.
            return (String)((CallSite)c.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to a bootstrapType-shaped static method, which Linkage.site calls
     * to build each string site.
     */
    private static MethodHandle stringBootstrapHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage c = (Linkage)cells.get(1);
        if (c == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(NbtStringListCheck.class, "", bootstrapType());
                return (MethodHandle)Linkage.keep(1, handle, null).get();
            } catch (ReflectiveOperationException e) {
                return (MethodHandle)Linkage.keep(1, null, Linkage.failure(e)).get();
            } catch (LinkageError e) {
                return (MethodHandle)Linkage.keep(1, null, e).get();
            }
        } else {
            return (MethodHandle)c.get();
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptNewerKey(int idx, long key) {
        Linkage c = Linkage.cells.get(2);
        if (c == null) {
            try {
                Object site = Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                c = Linkage.keep(2, site, null);
            } catch (LinkageError e) {
                c = Linkage.keep(2, null, e);
            }
        }

        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptListKey(int idx, long key) {
        Linkage c = Linkage.cells.get(3);
        if (c == null) {
            try {
                Object site = Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                c = Linkage.keep(3, site, null);
            } catch (LinkageError e) {
                c = Linkage.keep(3, null, e);
            }
        }

        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Builds a site whose first target funnels each call, as (lookup, site, name, Object[]{id,
     * key}), into the constant-site handle, which can then rebind this same site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType c) {
        MutableCallSite site = new MutableCallSite(c);

        try {
            MethodHandle target = constantBootstrapHandle();

            // Gathers the site's trailing parameters (int and long, so 2) into the Object[] that
            // constantSiteType ends with.
            target = target.asCollector(Object[].class, c.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, site, name);
            // Adapts boxing and the Object return to String, so the target's type equals c;
            // setTarget and Linkage.site's type check both require this.
            target = MethodHandles.explicitCastArguments(target, c);
            site.setTarget(target);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + "" + name + "" + c.toString(), e);
        }
    }

    private static String decryptFirstFlagName(int id, long key) {
        Linkage c = Linkage.cells.get(4);
        if (c == null) {
            try {
                Object site = Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                c = Linkage.keep(4, site, null);
            } catch (LinkageError e) {
                c = Linkage.keep(4, null, e);
            }
        }

        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptSecondFlagName(int id, long key) {
        Linkage c = Linkage.cells.get(5);
        if (c == null) {
            try {
                Object site = Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                c = Linkage.keep(5, site, null);
            } catch (LinkageError e) {
                c = Linkage.keep(5, null, e);
            }
        }

        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptThirdFlagName(int id, long key) {
        Linkage c = Linkage.cells.get(6);
        if (c == null) {
            try {
                Object site = Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                c = Linkage.keep(6, site, null);
            } catch (LinkageError e) {
                c = Linkage.keep(6, null, e);
            }
        }

        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType constantSiteType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    static {
        // Decrypts the packed table with a DES key derived from key21, using the same byte layout
        // and zero IV as decryptString.
        try {
            lookupCache = new HashMap<>(13);
            long key = key21 ^ 0x5eb2bafad649L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // DES key bytes, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));
            for(int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec paramSpec = new IvParameterSpec(new byte[8]); // All-zero IV
            cipher.init(2, secretKey, paramSpec); // Decrypt mode
            int strSize = 6; // Number of strings to decrypt
            String[] tmp = new String[strSize];
            int sindex = 0;
            String str = "";
            int strLen = "".length();
            // The first chunk is 16 chars, or two DES blocks. After each chunk, the char at the
            // new pos gives the length of the next chunk.
            char chunkLength = '\u0010';
            int pos = -1;

            chunks:
            while(true) {
                ++pos;
                String sub = str.substring(pos, pos + chunkLength);
                int holder = -1;
                while(true) {
                    String decoded = decodeUtf8(cipher.doFinal(sub.getBytes("ISO-8859-1"))).intern();
                    // holder is -1 while the first packed string is read and 0 for the second, and
                    // both append to tmp through sindex.
                    switch(holder) {
                        case 0:
                            tmp[sindex++] = decoded;
                            if ((pos += chunkLength) < strLen) {
                                chunkLength = str.charAt(pos);
                                break;
                            }
                            // The arrays are published only once the second string is used up, so
                            // both tables exist before any decrypt method can run.
                            decodedStrings = tmp;
                            decodedStringCache = new String[strSize];
                            break chunks;
                        default:
                            tmp[sindex++] = decoded;
                            if ((pos += chunkLength) < strLen) {
                                chunkLength = str.charAt(pos);
                                continue chunks;
                            }
                            str = "";
                            strLen = "".length();
                            chunkLength = '\u0010';
                            pos = -1;
                            break;
                    }

                    ++pos;
                    sub = str.substring(pos, pos + chunkLength);
                    holder = 0;
                }
            }
        } catch (Throwable t) {
            // Any failure is rethrown as it is, which aborts class initialization.
            throw rethrow(t);
        }
    }


    /**
     * A write-once cell holding either a value or a LinkageError. Slots 0 and 2–6 hold call sites,
     * and slots 1 and 7 hold bootstrap handles.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static Linkage keep(int i, Object v, LinkageError e) {
            Linkage c = new Linkage(v, e);
            // Only the first writer's cell sticks; reading the slot back makes a thread that loses
            // a race use the winner's value.
            cells.compareAndSet(i, null, c);
            return (Linkage)cells.get(i);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails each later use the same
         * way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Expects args as {lookup, name, MethodType}, and args[2] must equal the returned site's
         * target type. Errors pass through unchanged, while other throwables are wrapped as
         * BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object site = boot.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    CallSite cs = (CallSite)site;
                    if (cs.getTarget().type().equals(args[2])) {
                        return site;
                    }

                    throw new WrongMethodTypeException();
                }

                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or a non-Lookup first parameter, and
         * converts the result through identity on the class in args[2].
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the cause directly if it is already a LinkageError. Otherwise it maps the
         * reflective exception to the matching Error type, defaulting to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            } else {
                java.lang.Object h = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    h = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    h = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    h = new NoSuchFieldError(e.getMessage());
                }

                ((LinkageError)h).initCause(e.getCause() != null ? e.getCause() : e);
                return (LinkageError)h;
            }
        }

        /**
         * Same unchecked rethrow as rethrow, used on the invokeExact paths.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
