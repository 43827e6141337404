/*
 * Reads a fixed set of settings from a configuration section into final fields at construction and
 * exposes them through accessors, keeping every configuration key as DES ciphertext that is turned
 * back into text only on demand. The static initializer derives a DES key from seed3, decrypts two
 * packed blocks into the 23-entry encryptedStrings table, and then fills pluginName and checksum.
 * Each key lookup goes through a stringSiteN helper, which links a MutableCallSite once via
 * bootstrapSite. The first call through that site runs bootstrapConstant, which calls
 * decryptString4 and then swaps the site's target for a constant, so later calls skip decryption.
 * The constructor mixes a caller-supplied key, split over three arguments, with seed3 and XORs the
 * result into each per-key value, so the key strings depend on that caller key. SiteLinkage keeps
 * each linked call site or method handle, or the error from linking it, in a shared atomic array.
 */
package it.jalvedex.check;

import it.jalvedex.anticheat.EncryptedStringHolder;
import it.jalvedex.anticheat.PacketLimitCheck;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import it.jalvedex.lpx.api.LPXPlugin;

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

/**
 * Configuration holder for LPX settings.
 */
public class LpxConfig extends ConfigSection {

    /**
     * Copied into the PacketEvents settings right after it is read, so from construction on the
     * field and the library setting hold the same value.
     */
    private final boolean ignoreFailures;

    private final boolean kickOnPacketException;

    private final boolean verbose;

    private final int port;

    private final boolean silent;

    private final boolean autoSave;

    private final boolean enabled;

    private final boolean strict;

    private final int maxRetries;

    /**
     * Sub-check built in the constructor from its own encrypted section name, given a key derived
     * from cb3 rather than the raw caller key.
     */
    private final PacketLimitCheck config;

    /**
     * Raw integer from configuration; syncEnabled is derived from it by the flag rule in the
     * constructor.
     */
    private final int timeoutMillis;

    private final boolean syncEnabled;

    /**
     * Raw integer from configuration; secure is derived from it by the same flag rule.
     */
    private final int mode;

    private final boolean secure;

    /**
     * Raw integer from configuration; debug is derived from it by the same flag rule.
     */
    private final int level;

    private final boolean debug;

    private final boolean trace;

    private final boolean reconnect;

    private final boolean persistent;

    /**
     * Filled by readInt, so it holds an int widened to long; persistent records whether it differs
     * from checksum.
     */
    private final long expiresAt;

    private final boolean locked;

    private final int retryDelay;

    /**
     * Filled by readString, the only read that also gets cb2 ahead of its key.
     */
    private final String token;

    private static final String pluginName;

    private final boolean allowReload;

    private final boolean visible;

    /**
     * Class seed XORed into every derived key: both the static DES key and the constructor's mixed
     * caller key start from it.
     */
    private static final long seed3;

    /**
     * Static and shared by all instances; while it is null, as set during class initialization,
     * the constructor treats an integer flag as on unless it equals -1.
     */
    private static String key;

    /**
     * Only stored and returned through getSharedBuffer and setSharedBuffer in this class.
     */
    private static int[] sharedBuffer;

    /**
     * Holds 23 intermediate ciphertexts produced by the static initializer; decryptString4
     * decrypts each one again with a per-call key.
     */
    private static final String[] encryptedStrings;

    /**
     * Parallel to encryptedStrings: index i holds the plaintext of entry i once decryptString4 has
     * produced it, and null before that.
     */
    private static final String[] decryptedCache;

    static {
        try {
            seed3 = 111950328212957L;
            threadCiphers = new HashMap(13);
            LpxConfig.setKey(null);
            // seed feeds two keys: the static DES key built next and, after a further XOR with a
            // constant, the key for the pluginName lookup.
            long seed = seed3 ^ 0x7e7461f1b530L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            // Splits seed into eight big-endian bytes: byte j comes from bits 63-8j down to 56-8j,
            // so 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (seed >>> 56);
            int j = 1;
            while (j < 8) {
                rawKey[j] = (byte) ((seed << j * 8) >>> 56);
                ++j;
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(rawKey));
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, so for a given key
            // the ciphertext alone fixes the output.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            String[] strings = new String[23];
            int i = 0;
            // two blocks of length-prefixed encrypted chunks, the first starting with a chunk size of 64, the second of 48
            String data = "";
            int offset = data.length();
            char chunkSize = '@';
            int pos = -1;
            // Each chunk is preceded by one char that holds its length: ++pos steps over that char
            // and substring takes the next chunkSize chars. block is -1 in the first block and 0
            // in the second, so reaching the end of the first block loads the second and resets
            // pos, while reaching the end of the second leaves the loop.
            readBlocks:
            while (true) {
                String chunk = data.substring(++pos, pos + chunkSize);
                int block = -1;
                while (true) {
                    // ISO-8859-1 maps each char to exactly one byte, and interning makes identical
                    // plaintexts share one String instance.
                    strings[i++] = LpxConfig.bytesToString(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    pos += chunkSize;
                    // While data remains, the char at pos is the length of the next chunk.
                    if (pos < offset) {
                        chunkSize = data.charAt(pos);
                        if (block != 0) {
                            continue readBlocks;
                        }
                    } else if (block == 0) {
                        break readBlocks;
                    } else {
                        data = "";
                        offset = data.length();
                        chunkSize = '0';
                        pos = -1;
                    }
                    chunk = data.substring(++pos, pos + chunkSize);
                    block = 0;
                }
            }
            encryptedStrings = strings;
            decryptedCache = new String[23];
            // Must follow the table setup, because stringSite0 reaches decryptString4, which reads
            // encryptedStrings, decryptedCache and threadCiphers.
            pluginName = LpxConfig.stringSite0(23197, 0x7bbe92bcdb484500L ^ seed);
            // A second cipher with the same seed-derived key but NoPadding, so doFinal returns raw
            // blocks without removing padding.
            Cipher cipher3 = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory secretKeyFactory3 = SecretKeyFactory.getInstance("DES");
            byte[] rawKey3 = new byte[8];
            rawKey3[0] = (byte) (seed >>> 56);
            int k = 1;
            while (k < 8) {
                rawKey3[k] = (byte) ((seed << k * 8) >>> 56);
                ++k;
            }
            SecretKey secretKey3 = secretKeyFactory3.generateSecret(new DESKeySpec(rawKey3));
            cipher3.init(2, secretKey3, new IvParameterSpec(new byte[8]));
            long unusedSeed = -2841731568434239928L;
            byte[] emptyInput = new byte[]{};
            byte[] zeroBlock = cipher3.doFinal(emptyInput);
            // Packs the first eight output bytes big-endian into checksum; masking with 0xFF stops
            // negative bytes from sign-extending into the higher bits.
            checksum = ((long) zeroBlock[0] & 0xFFL) << 56 | ((long) zeroBlock[1] & 0xFFL) << 48 | ((long) zeroBlock[2] & 0xFFL) << 40 | ((long) zeroBlock[3] & 0xFFL) << 32 | ((long) zeroBlock[4] & 0xFFL) << 24 | ((long) zeroBlock[5] & 0xFFL) << 16 | ((long) zeroBlock[6] & 0xFFL) << 8 | (long) zeroBlock[7] & 0xFFL;
        } catch (Throwable thrown) {
            // rethrow lets any checked exception leave the initializer unchanged instead of being
            // wrapped here.
            throw LpxConfig.rethrow(thrown);
        }
    }

    private static final long checksum;

    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so decryptString4
     * does not recreate them on every call from the same thread.
     */
    private static final Map threadCiphers;

    /**
     * keyHigh, keyMiddle and keyLow form one 64-bit key: keyHigh fills bits 63-32, keyMiddle bits
     * 31-16 and keyLow bits 15-0, and the <<48 then >>> steps drop the sign extension of each
     * short. For example, keyHigh 1, keyMiddle 2 and keyLow 3 give 0x0000000100020003.
     */
    public LpxConfig(int keyHigh, EncryptedStringHolder cs, short keyMiddle, LPXPlugin plugin, short keyLow) {
        // The section name for the superclass is computed inline from the same mixed key, because
        // super must be the first statement and runs before cb can be assigned.
        super(plugin, LpxConfig.stringSite1(11712, 0x6e8a6b6f968a29deL ^ (seed3 ^ ((long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48))), cs);
        // the caller's key is mixed with the class seed before use
        long cb = ((long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ seed3;
        // cb2 and cb3 are further keys split off from cb: cb2 goes to readString, and cb3 is
        // broken up for PacketLimitCheck.
        long cb2 = cb ^ 0x6aa06faeff39L;
        long cb3 = cb ^ 0x3103f5a3c6b3L;
        // Read once here, so all three flag rules below see the same value.
        String k = LpxConfig.getKey();
        this.ignoreFailures = this.readBoolean(new Object[]{LpxConfig.stringSite2(22771, 0x545ccbdcb13d5cf5L ^ cb)});
        // Applied at once, so the PacketEvents setting matches the configured value as soon as
        // this object exists.
        PacketEvents.getAPI().getSettings().ignoreFailures(this.ignoreFailures);
        this.kickOnPacketException = this.readBoolean(new Object[]{LpxConfig.stringSite3(3727, 0x48d596f6fddd0a82L ^ cb)});
        PacketEvents.getAPI().getSettings().kickOnPacketException(this.kickOnPacketException);
        this.verbose = this.readBoolean(new Object[]{LpxConfig.stringSite4(12528, 0x4350d0cedb05b4fbL ^ cb)});
        this.allowReload = this.readBoolean(new Object[]{LpxConfig.stringSite5(14779, 0x72444a5c229e3db2L ^ cb)});
        this.silent = this.readBoolean(new Object[]{LpxConfig.stringSite6(27923, 0x70b01614d1ad691fL ^ cb)});
        this.autoSave = this.readBoolean(new Object[]{LpxConfig.stringSite7(15661, 0x154861cd263d392dL ^ cb)});
        // Unlike the other booleans, enabled is read straight from the configuration with prefix
        // prepended and defaults to true when the key is missing.
        this.enabled = this.getConfig(new Object[0]).getBoolean(this.prefix + LpxConfig.stringSite8(27366, 0xa9cb1f19bf46ee4L ^ cb), true);
        this.strict = this.readBoolean(new Object[]{LpxConfig.stringSite9(12846, 0xfc656f651beb62aL ^ cb)});
        this.maxRetries = this.readInt(new Object[]{LpxConfig.stringSite10(26473, 0x1d1aa97529ab6372L ^ cb)});
        // cb3 is passed in three pieces that cover all 64 bits: its top 8 bits as a byte, bits
        // 55-24 as an int and its low 24 bits as an int. For example, 0x1122334455667788 gives
        // 0x11, 0x22334455 and 0x667788.
        this.config = new PacketLimitCheck(plugin, LpxConfig.stringSite11(29933, 0x72c639b3323e70f4L ^ cb), cs, (byte) (cb3 >>> 56), (int) (cb3 << 8 >>> 32), (int) (cb3 << 40 >>> 40));
        this.timeoutMillis = this.readInt(new Object[]{LpxConfig.stringSite12(5859, 0x717874a0c46092fbL ^ cb)});
        // without a key only the -1 sentinel counts as off, with a key the lowest bit decides
        int timeoutFlag = this.timeoutMillis;
        if (k == null) {
            timeoutFlag = timeoutFlag != -1 ? 1 : 0;
        }
        // For example, timeoutMillis 30 gives true with no key, since it is not -1, but false with
        // a key, since 30 is even. -1 gives false without a key but true with one, because its
        // lowest bit is set.
        this.syncEnabled = (timeoutFlag & 1) != 0;
        this.mode = this.readInt(new Object[]{LpxConfig.stringSite13(14695, 0x1663626834d03d6dL ^ cb)});
        int modeFlag = this.mode;
        if (k == null) {
            modeFlag = modeFlag != -1 ? 1 : 0;
        }
        // Same rule as syncEnabled, applied to mode.
        this.secure = (modeFlag & 1) != 0;
        this.level = this.readInt(new Object[]{LpxConfig.stringSite14(7309, 0x6b483500386a1883L ^ cb)});
        int levelFlag = this.level;
        if (k == null) {
            levelFlag = levelFlag != -1 ? 1 : 0;
        }
        // Same rule again, applied to level; this debug field is separate from verbose.
        this.debug = (levelFlag & 1) != 0;
        this.trace = this.readBoolean(new Object[]{LpxConfig.stringSite15(20913, 0x41a9c1091ffa55acL ^ cb)});
        this.reconnect = this.readBoolean(new Object[]{LpxConfig.stringSite16(20969, 0x393d5523d8d755e1L ^ cb)});
        this.expiresAt = this.readInt(new Object[]{LpxConfig.stringSite17(9392, 0x573adb29cb27a0b3L ^ cb)});
        // The three-way comparison is only tested against zero, so persistent is true whenever
        // expiresAt differs from checksum and false when they are equal.
        this.persistent = (this.expiresAt < checksum ? -1 : (this.expiresAt == checksum ? 0 : 1)) != 0;
        this.locked = this.readBoolean(new Object[]{LpxConfig.stringSite18(32154, 0x3296f36ece63f99dL ^ cb)});
        this.retryDelay = this.readInt(new Object[]{LpxConfig.stringSite19(5159, 0x4d05bb2d884d9026L ^ cb)});
        this.token = this.readString(new Object[]{cb2, LpxConfig.stringSite20(31954, 0xc2c3b16ea0f78ddL ^ cb)});
        this.port = this.readInt(new Object[]{LpxConfig.stringSite21(15150, 0x30b8600126b43f2bL ^ cb)});
        this.visible = this.readBoolean(new Object[]{LpxConfig.stringSite22(30606, 0x3e37cdbc7363f394L ^ cb)});
        // Runs only when the mixed key is positive as a signed long and a static key has been set.
        if (cb > 0L && k != null) {
            PacketWrapper.setState(new String[1]);
        }
    }

    /**
     * Each accessor below ignores args and returns a value fixed at construction. Several return
     * fields whose names differ from the accessor's, so go by the field returned.
     */
    public boolean getIgnoreFailures(Object[] args) {
        return this.ignoreFailures;
    }

    public boolean getKickOnPacketException(Object[] args) {
        return this.kickOnPacketException;
    }

    /**
     * Returns verbose, not debug; isPortalCheckEnabled returns debug.
     */
    public boolean isDebugEnabled(Object[] args) {
        return this.verbose;
    }

    /**
     * Returns allowReload.
     */
    public boolean isBedrockDetection(Object[] args) {
        return this.allowReload;
    }

    public boolean isExemptPermissionEnabled(Object[] args) {
        return this.silent;
    }

    public boolean isMetricsEnabled(Object[] args) {
        return this.autoSave;
    }

    /**
     * Returns enabled, which is true when the key is absent.
     */
    public boolean isEnabled(Object[] args) {
        return this.enabled;
    }

    public boolean isUpdateCheckEnabled(Object[] args) {
        return this.strict;
    }

    public int getFlagLogKeepDays(Object[] args) {
        return this.maxRetries;
    }

    public PacketLimitCheck getPrinterCheck(Object[] args) {
        return this.config;
    }

    public int getPayloadLimit(Object[] args) {
        return this.timeoutMillis;
    }

    /**
     * Returns the derived flag; getPayloadLimit returns the raw timeoutMillis.
     */
    public boolean getFlagD(Object[] args) {
        return this.syncEnabled;
    }

    public int getPlayerCheckInterval(Object[] args) {
        return this.mode;
    }

    public boolean isPlayerCheckEnabled(Object[] args) {
        return this.secure;
    }

    public int getPortalCooldown(Object[] args) {
        return this.level;
    }

    public boolean isPortalCheckEnabled(Object[] args) {
        return this.debug;
    }

    public boolean isShearsCheckEnabled(Object[] args) {
        return this.trace;
    }

    public boolean isCloseInventoryOnBreak(Object[] args) {
        return this.reconnect;
    }

    /**
     * Returns whether expiresAt differs from checksum.
     */
    public boolean isArrowCheckEnabled(Object[] args) {
        return this.persistent;
    }

    /**
     * Returns the value read as an int, widened to long.
     */
    public long getMaxArrowVelocity(Object[] args) {
        return this.expiresAt;
    }

    public boolean isFlagLogEnabled(Object[] args) {
        return this.locked;
    }

    public int getShearsCooldown(Object[] args) {
        return this.retryDelay;
    }

    public String getServerName(Object[] args) {
        return this.token;
    }

    public int getPunishCooldown(Object[] args) {
        return this.port;
    }

    public boolean getVisible(Object[] args) {
        return this.visible;
    }

    /**
     * Only instances constructed afterwards see the change, since each constructor reads the key
     * once and stores derived booleans.
     */
    public static void setKey(String key) {
        LpxConfig.key = key;
    }

    public static String getKey() {
        return key;
    }

    public static int[] getSharedBuffer() {
        return sharedBuffer;
    }

    public static void setSharedBuffer(int[] buffer) {
        sharedBuffer = buffer;
    }

    private static CheckException2 passThrough(CheckException2 ce) {
        return ce;
    }

    /**
     * Decodes a UTF-8-style byte sequence into chars: a byte below 192 becomes one char as it is,
     * 192-223 starts a two-byte sequence and 224 and above a three-byte one. For example, C3 A9
     * gives (0x03 << 6) | 0x29 = 0xE9, and E2 82 AC gives 0x20AC.
     */
    private static String bytesToString(byte[] array) {
        int len = array.length;
        int j = 0;
        // Each byte yields at most one char, so len chars always suffice; j counts the chars
        // actually produced.
        char[] chars2 = new char[len];
        int i = 0;
        while (i < len) {
            int a = 0xFF & array[i];
            if (a < 192) {
                chars2[j++] = (char) a;
            } else if (a < 224) {
                chars2[j++] = (char) (((char) (a & 0x1F) << 6) | (char) (array[++i] & 0x3F));
            } else if (i < len - 2) {
                chars2[j++] = (char) (((char) (a & 0xF) << 12) | (char) ((array[++i] & 0x3F) << 6) | (char) (array[++i] & 0x3F));
            }
            ++i;
        }
        return new String(chars2, 0, j);
    }

    /**
     * Maps (n, l) to a table index and a DES key. The index is n XOR the low 15 bits of l XOR
     * 0x764, so if n ^ (l & 0x7FFF) is 0x766, code is 2, and the key is the eight big-endian bytes
     * of l. The result goes into decryptedCache[code], so later calls for that index return it
     * without using the cipher.
     */
    private static String decryptString4(int n, long l) {
        try {
            int code = n ^ (int) (l & 0x7FFFL) ^ 0x764;
            if (decryptedCache[code] == null) {
                Object[] o;
                try {
                    // A Cipher holds state between init and doFinal, so each thread gets its own
                    // set, found by thread id.
                    Long l2 = Thread.currentThread().getId();
                    o = (Object[]) threadCiphers.get(l2);
                    if (o == null) {
                        o = new Object[3];
                        o[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        o[1] = SecretKeyFactory.getInstance("DES");
                        o[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(l2, o);
                    }
                } catch (Exception exception) {
                    // A failure to obtain the DES algorithms is wrapped as a RuntimeException with
                    // an empty message.
                    throw new RuntimeException("", exception);
                }
                byte[] byArray = new byte[8];
                byArray[0] = (byte) (l >>> 56);
                int n2 = 1;
                while (n2 < 8) {
                    byArray[n2] = (byte) (l << n2 * 8 >>> 56);
                    ++n2;
                }
                // The key is rebuilt from l on every cache miss, and the cipher is re-initialized
                // because the key differs per string.
                DESKeySpec dESKeySpec = new DESKeySpec(byArray);
                SecretKey secretKey = ((SecretKeyFactory) o[1]).generateSecret(dESKeySpec);
                ((Cipher) o[0]).init(2, secretKey, (IvParameterSpec) o[2]);
                // ISO-8859-1 turns each char of the stored ciphertext back into exactly the byte
                // it came from.
                byte[] byArray2 = encryptedStrings[code].getBytes("ISO-8859-1");
                decryptedCache[code] = LpxConfig.bytesToString(((Cipher) o[0]).doFinal(byArray2));
            }
            return decryptedCache[code];
        } catch (Throwable throwable) {
            throw LpxConfig.rethrow(throwable);
        }
    }

    /**
     * Runs on the first call through a linked site: objectArray holds that call's int and long,
     * which are decrypted once. The site's target is then replaced by a handle that ignores both
     * arguments and returns the result, so every later call through the site returns the same
     * String.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, Object[] objectArray) {
        String result = LpxConfig.decryptString4((Integer) objectArray[0], (Long) objectArray[1]);
        MethodHandle mh = MethodHandles.constant(String.class, result);
        mh = MethodHandles.dropArguments(mh, 0, int.class, long.class);
        mutableCallSite.setTarget(mh);
        return result;
    }

    /**
     * Creates a MutableCallSite of methodType whose first target is bootstrapConstant with lookup,
     * the site and the name already bound, and asCollector gathers the call's arguments into the
     * Object[] parameter. explicitCastArguments then adapts the handle to methodType, turning the
     * Object return into String.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle methodHandle = MethodHandles.insertArguments(LpxConfig.bootstrapConstantHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string);
            methodHandle = MethodHandles.explicitCastArguments(methodHandle, methodType);
            mutableCallSite.setTarget(methodHandle);
            return mutableCallSite;
        } catch (Exception exception) {
            // Wraps any failure in building the handle and adds the name and type to the message.
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
        }
    }

    /**
     * Throws its argument through an unchecked cast to a type parameter, so checked exceptions
     * leave without a throws clause. It never returns; the RuntimeException return type lets
     * callers write throw rethrow(t), so the compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cell 0 of SiteLinkage.cells. The first call links a site through bootstrapSiteHandle
     * and decryptType; every later call reuses the stored site or rethrows the stored
     * LinkageError.
     */
    private static String stringSite0(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(0);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(0, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // The argument and return types must match decryptType exactly, or invokeExact throws
            // WrongMethodTypeException.
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    /**
     * Looks up a static method of LpxConfig with the shape from bootstrapSiteType and caches the
     * handle, or the failure as a LinkageError, in cell 1. All the stringSite helpers share this
     * one cell.
     */
    private static MethodHandle bootstrapSiteHandle() {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(1);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(1, MethodHandles.lookup().findStatic(LpxConfig.class, "", LpxConfig.bootstrapSiteType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // toError turns a reflective failure into the matching LinkageError, so it can be
                // stored and rethrown by get.
                siteLinkage = SiteLinkage.keep(1, null, SiteLinkage.toError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) siteLinkage.get();
    }

    /**
     * Shape of an invokedynamic bootstrap method: a Lookup, a name and a MethodType in, a CallSite
     * out.
     */
    private static MethodType bootstrapSiteType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Shape of every string site: an int and a long in, a String out; createSite checks each
     * site's target against it.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same as stringSite0 but with cell 2, because cell 1 holds the bootstrap handle.
     */
    private static String stringSite1(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(2);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(2, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    /**
     * Cell 3; from here on, each stringSiteN uses cell N + 1.
     */
    private static String stringSite2(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(3);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(3, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite3(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(4);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(4, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite4(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(5);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(5, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite5(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(6);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(6, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite6(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(7);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(7, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite7(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(8);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(8, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite8(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(9);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(9, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite9(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(10);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(10, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite10(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(11);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(11, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite11(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(12);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(12, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite12(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(13);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(13, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite13(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(14);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(14, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite14(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(15);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(15, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(15, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite15(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(16);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(16, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(16, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite16(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(17);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(17, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(17, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite17(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(18);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(18, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(18, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite18(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(19);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(19, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(19, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite19(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(20);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(20, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(20, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite20(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(21);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(21, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(21, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    private static String stringSite21(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(22);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(22, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(22, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    /**
     * Cell 23, the last site cell; cell 24 holds the bootstrapConstant handle.
     */
    private static String stringSite22(int n, long l) {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(23);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(23, SiteLinkage.createSite(LpxConfig.bootstrapSiteHandle(), MethodHandles.lookup(), "", LpxConfig.decryptType()), null);
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(23, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw SiteLinkage.passThrough(throwable);
        }
    }

    /**
     * Same lazy lookup as bootstrapSiteHandle, for the method shaped by bootstrapConstantType,
     * cached in cell 24.
     */
    private static MethodHandle bootstrapConstantHandle() {
        SiteLinkage siteLinkage = SiteLinkage.cells.get(24);
        if (siteLinkage == null) {
            try {
                siteLinkage = SiteLinkage.keep(24, MethodHandles.lookup().findStatic(LpxConfig.class, "", LpxConfig.bootstrapConstantType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                siteLinkage = SiteLinkage.keep(24, null, SiteLinkage.toError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                siteLinkage = SiteLinkage.keep(24, null, linkageError);
            }
        }
        return (MethodHandle) siteLinkage.get();
    }

    /**
     * Matches bootstrapSite's insertArguments: Lookup, MutableCallSite and name are bound there,
     * and the trailing Object[] receives the collected call arguments.
     */
    private static MethodType bootstrapConstantType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; each cell is written at
     * most once.
     */
    private static final class SiteLinkage {
        /**
         * 25 cells: 0 and 2-23 for string sites, 1 for the site bootstrap handle and 24 for the
         * constant bootstrap handle.
         */
        static final AtomicReferenceArray<SiteLinkage> cells = new AtomicReferenceArray<>(25);
        final Object value;
        final LinkageError error;

        SiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell. When two threads link the same cell, the
         * first stored result wins and both return it, and a later outcome never replaces an
         * earlier one.
         */
        static SiteLinkage keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new SiteLinkage(value, error));
            return cells.get(n);
        }

        /**
         * Rethrows the stored error on every call, so a link that failed once keeps failing the
         * same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2], the requested type. Errors pass through
         * unchanged, and any other throwable becomes a BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with Lookup first. The identity
         * handle on args[2], a Class, casts the bootstrap's result to that class before it is
         * returned.
         */
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the cause directly if it is already a LinkageError; otherwise picks the
         * LinkageError that matches the exception type, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError toError(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                error = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(roe.getMessage());
            }
            // The new error's cause is the original cause if there is one, else the reflective
            // exception itself, so the failure's trace is kept.
            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as LpxConfig.rethrow; the string sites use it to let throwables
         * from invokeExact escape unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
