/*
 * Enforces a per-player packet size limit: loadOptions picks the limit from configuration or from
 * the server's protocol version, and each check compares the size of the player's last received
 * packet against it, flagging through checkPunish and returning DENY when the size is negative or
 * at or above the limit. The string and integer constants it needs come from static DES-encrypted
 * tables, decrypted on first use and cached per slot. Each constant is reached through a
 * MutableCallSite that calls a decrypting target once and then rebinds itself to a constant
 * handle. Linked call sites and method handles are memoised in CallSiteLinker.cells, one slot per
 * site, holding either the linked value or the LinkageError raised while linking.
 */
package it.jalvedex.check;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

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
 * Every check result depends on limit being set by loadOptions before checks run; until then it is
 * 0, so any non-negative size reaching the comparison is denied.
 */
public class NettyCheckA extends BaseCheck<ByteBuf> {

    /**
     * Packet size threshold in bytes; a size equal to it already counts as too large.
     */
    private int limit;
    /**
     * Base value XORed into incoming seeds; the results become DES keys and select slots in the
     * decryption caches.
     */
    private static final long key = 116964510691807L;
    /**
     * Ciphertext for each string constant, indexed by the slot that decryptString computes.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled plaintext cache parallel to encryptedStrings; a null entry means that slot has
     * not been decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Per-thread Object[3] holding a Cipher, a SecretKeyFactory and a zero IV, keyed by thread id,
     * so that concurrent threads do not share one Cipher instance.
     */
    private static final Map stringCiphers;
    /**
     * Encrypted 8-byte blocks for the integer constants, indexed by the slot that decryptInt
     * computes.
     */
    private static final long[] longTable;
    /**
     * Lazily filled cache of decrypted integers; boxed so that null can mark an empty slot.
     */
    private static final Integer[] intCache;
    /**
     * Per-thread cipher state for integer decryption, laid out like stringCiphers.
     */
    private static final Map intCiphers;

    /**
     * Both option paths are built from the same pathSeed, while the string key passed to each
     * stringSite call is derived from seed, so the caller's seed decides which keys are read.
     */
    @Override
    public void loadOptions(long seed) {
        long pathSeed = seed ^ 0x62caf2832f51L;
        long versionSeed = seed ^ 0x3a1950c703d8L;
        boolean canRun;
        FileConfiguration c;
        String path;
        // When canRun is true the option is read as a plain integer limit, and the boolean and
        // version branches are skipped.
        canRun = BookNbtCheck.canRun();
        try {
            c = getConfig3(new Object[0]);
            path = optionPath(new Object[]{pathSeed, stringSite0(9570, 0x5a2e4f3ff8f3a2L ^ seed)});
            // In this branch the same path is read as an int, whereas the branch below reads it as
            // a boolean.
            if (canRun) {
                this.limit = c.getInt(path);
                return;
            }
            // When enabled, the limit follows the server version; otherwise it is read from the config
            if (c.getBoolean(path)) {
                this.limit = resolveVersionFlag(new Object[]{versionSeed});
                return;
            }
            // The fallback limit is read from a second path whose name comes from a different
            // string slot.
            c = getConfig3(new Object[0]);
            path = optionPath(new Object[]{pathSeed, stringSite1(25584, 0x34b847071ed3531L ^ seed)});
            this.limit = c.getInt(path);
        } catch (CheckException2 ex) {
            throw unwrapException(ex);
        }
    }

    /**
     * Returns the limit for the running server version, as a decrypted constant for one of three
     * tiers: up to 1.8.8, up to 1.12.2, or newer.
     */
    private int resolveVersionFlag(Object[] args) {
        long seed = key ^ (Long) args[0];
        boolean canRun;
        ProtocolVersion v;
        // With canRun true the result collapses to 1 or 0 according to whether the server is at or
        // below 1.8.8, and no constant is decrypted.
        canRun = BookNbtCheck.canRun();
        v = ApiAccess.getAPI().getServerManager().getVersion();
        try {
            // Tiers are tested from oldest to newest, so a 1.8.8 server also satisfies the 1.12.2
            // test below and has to be caught here first.
            if (canRun) {
                return v.isOlderThanOrEquals(ProtocolVersion.V_1_8_8) ? 1 : 0;
            }
            // Each tier reads its own integer call site; the site's seed is the incoming seed
            // XORed with a per-site constant.
            if (v.isOlderThanOrEquals(ProtocolVersion.V_1_8_8)) {
                return intSite0(30772, 0x6c2ca33551234868L ^ seed);
            }
            if (canRun) {
                return v.isOlderThanOrEquals(ProtocolVersion.V_1_12_2) ? 1 : 0;
            }
            // Reached only for versions newer than 1.8.8, so this tier covers the versions after
            // 1.8.8 up to and including 1.12.2.
            if (v.isOlderThanOrEquals(ProtocolVersion.V_1_12_2)) {
                return intSite1(20785, 0x739e09e90e11e16eL ^ seed);
            }
            // Every version newer than 1.12.2 falls through to this third constant.
            return intSite2(30775, 0x472057f38152486aL ^ seed);
        } catch (CheckException2 ex) {
            throw unwrapException(ex);
        }
    }

    /**
     * Takes args as {Long seed, ProtocolPlayer, ByteBuf}; performCheck supplies them in this order
     * after transforming its own seed.
     */
    public CheckResult checkPacketSize(Object[] args) {
        long seed = (Long) args[0];
        ProtocolPlayer player = (ProtocolPlayer) args[1];
        ByteBuf buf = (ByteBuf) args[2];
        // The incoming seed is XORed with key before anything uses it, so both the flag label key
        // and punishSeed depend on the caller's value.
        seed = key ^ seed;
        long punishSeed = seed ^ 0x340ac4e5dfffL;
        boolean guardActive;
        long size;
        // When the guard is inactive the packet is denied at once, before any size test or flag.
        guardActive = BookNbtCheck.isGuardActive();
        // The size measured is that of the player's last received packet, as recorded on the
        // ProtocolPlayer; the buf argument is only forwarded to checkPunish.
        size = player.getLastReceivedPacket().getSize();
        try {
            if (!guardActive) {
                return CheckResult.DENY;
            }
            // A negative size is flagged with the same label and size payload as an oversized one.
            if (size < 0L) {
                checkPunish(new Object[]{punishSeed, buf, new FlagInfo[]{FlagInfo.of(stringSite2(24279, 0x7f0026bcfb8798bbL ^ seed), size)}});
                return CheckResult.DENY;
            }
            // A non-positive seed after the XOR denies the packet without flagging it.
            if (seed <= 0L) {
                return CheckResult.DENY;
            }
            // Example: with limit 32768, a size of 32768 is flagged and denied, while 32767
            // continues to ALLOW.
            if (size >= this.limit) {
                checkPunish(new Object[]{punishSeed, buf, new FlagInfo[]{FlagInfo.of(stringSite2(24279, 0x7f0026bcfb8798bbL ^ seed), size)}});
                return CheckResult.DENY;
            }
            CheckResult result = CheckResult.ALLOW;
            // When GuardHolder has no value the packet is allowed without updating the guard.
            if (GuardHolder.get() == null) {
                return result;
            }
            // guardActive is always true here, since false returned DENY earlier, so this call
            // always passes false.
            BookNbtCheck.updateGuard(!guardActive);
            return result;
        } catch (CheckException2 ex) {
            throw unwrapException(ex);
        }
    }

    /**
     * Reorders the caller's args {player, Long, buf} into checkPacketSize's {Long, player, buf}
     * layout, XORing the seed with a fixed constant first.
     */
    @Override
    public CheckResult performCheck(Object[] args) {
        return checkPacketSize(new Object[]{0x3caf3dca4427L ^ ((Long) args[1]), (ProtocolPlayer) args[0], (ByteBuf) args[2]});
    }

    // Decrypts the string and number tables used by the call sites below
    static {
        try {
            long key = NettyCheckA.key;
            stringCiphers = new HashMap(13);
            key ^= 0x24ca916e3d29L;
            {
                String placeholder = "";
                int count = 0;
                int length = "".length();
                char chunkLength = '\u0010';
                String[] strings = new String[3];
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
                byte[] keyBytes = new byte[8];
                // Splits key into eight bytes, most significant first: byte i is (key << 8i) >>>
                // 56, so 0x0102030405060708 would yield 01 through 08.
                keyBytes[0] = (byte) (key >>> 56);
                int i = 1;
                while (i < 8) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                    ++i;
                }
                // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
                cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                int offset = -1;
                while (true) {
                    ++offset;
                    String string = decodeModifiedUtf8(cipher.doFinal(placeholder.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                    strings[count++] = string;
                    if ((offset += chunkLength) >= length) {
                        break;
                    }
                    chunkLength = placeholder.charAt(offset);
                }
                encryptedStrings = strings;
            }
            decryptedStrings = new String[3];
            intCiphers = new HashMap(13);
            {
                Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
                SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                int i = 1;
                while (i < 8) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                    ++i;
                }
                cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                long[] values = new long[3];
                int count = 0;
                String placeholder = "";
                int length = "".length();
                int offset = 0;
                do {
                    int start = offset;
                    offset += 8;
                    byte[] chunk = placeholder.substring(start, offset).getBytes("ISO-8859-1");
                    int index = count++;
                    long packed = (chunk[0] & 255L) << 56 | (chunk[1] & 255L) << 48 | (chunk[2] & 255L) << 40 | (chunk[3] & 255L) << 32 | (chunk[4] & 255L) << 24 | (chunk[5] & 255L) << 16 | (chunk[6] & 255L) << 8 | chunk[7] & 255L;
                    byte[] plain = cipher.doFinal(new byte[]{});
                    values[index] = (plain[0] & 255L) << 56 | (plain[1] & 255L) << 48 | (plain[2] & 255L) << 40 | (plain[3] & 255L) << 32 | (plain[4] & 255L) << 24 | (plain[5] & 255L) << 16 | (plain[6] & 255L) << 8 | plain[7] & 255L;
                } while (offset < length);
                longTable = values;
            }
            intCache = new Integer[3];
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * The third super argument is a seed formed by XORing key with two constants.
     */
    public NettyCheckA(ProtocolPlayer protocolPlayer, CheckOptions checkOptions) {
        super(protocolPlayer, checkOptions, key ^ 0xe34f8936bc5L ^ 0x2360e3536fafL);
    }

    /**
     * Returns its argument unchanged; callers write throw unwrapException(ex), so the original
     * CheckException2 propagates as it was.
     */
    private static CheckException2 unwrapException(CheckException2 ch) {
        CheckException2 checkException2;
        checkException2 = ch;
        return checkException2;
    }

    /**
     * Decodes bytes in Java's modified UTF-8 form, handling one-, two- and three-byte sequences
     * only.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int count = 0;
        int length;
        // The char array is sized to the byte count, because no sequence yields more chars than
        // bytes; count tracks how many are used.
        char[] chars = new char[length = bytes.length];
        int index = 0;
        while (index < length) {
            int value;
            // Any byte below 0xC0 becomes one char, including the 0x80 to 0xBF range, which is
            // copied as is rather than rejected.
            if ((value = 255 & bytes[index]) < 192) {
                chars[count++] = (char) value;
                ++index;
                continue;
            }
            // Two-byte form: 0xC3 0xA9 gives ((0xC3 & 31) << 6) | (0xA9 & 63) = 192 | 41 = 233,
            // which is 'é'.
            if (value < 224) {
                char c = (char) 0;
                c = (char)(c | (char) ((value & 31) << 6));
                c = (char)(c | (char) (bytes[++index] & 63));
                chars[count++] = c;
                ++index;
                continue;
            }
            // Three-byte form, used only when two more bytes follow: 0xE2 0x82 0xAC gives (2 <<
            // 12) | (2 << 6) | 44 = 8364, which is '€'.
            if (index < length - 2) {
                char c = (char) 0;
                c = (char)(c | (char) ((value & 15) << 12));
                c = (char)(c | (char) (bytes[++index] & 63) << 6);
                c = (char)(c | (char) (bytes[++index] & 63));
                chars[count++] = c;
                ++index;
                continue;
            }
            // A three-byte lead byte without two following bytes is dropped, and no char is
            // produced for it.
            ++index;
        }
        return new String(chars, 0, count);
    }

    /**
     * Maps (id, seed) to a slot, decrypts that slot's string once with a DES key taken from seed,
     * and serves later calls from decryptedStrings.
     */
    private static String decryptString(int id, long seed) {
        try {
            int slot;
            // The slot is id XOR the low 15 bits of seed XOR a constant, so id and seed must match
            // as a pair for the intended entry to be chosen.
            if (decryptedStrings[slot = id ^ (int) (seed & 32767L) ^ 14793] == null) {
                Object[] cipherState;
                try {
                    // The per-thread cipher state is built on a thread's first decryption and
                    // reused afterwards.
                    Long threadId = Thread.currentThread().getId();
                    if ((cipherState = (Object[]) stringCiphers.get(threadId)) == null) {
                        cipherState = new Object[3];
                        cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherState[1] = SecretKeyFactory.getInstance("DES");
                        cipherState[2] = new IvParameterSpec(new byte[8]);
                        stringCiphers.put(threadId, cipherState);
                    }
                } catch (Exception exception) {
                    throw new RuntimeException("", exception);
                }
                byte[] bytes = new byte[8];
                // The DES key is the eight bytes of seed, most significant first, the same split
                // the static block applies to key.
                bytes[0] = (byte) (seed >>> 56);
                int i = 1;
                while (i < 8) {
                    bytes[i] = (byte) (seed << i * 8 >>> 56);
                    ++i;
                }
                DESKeySpec desKeySpec = new DESKeySpec(bytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(desKeySpec);
                ((Cipher) cipherState[0]).init(2, secretKey, (IvParameterSpec) cipherState[2]);
                // Ciphertext is stored as ISO-8859-1 text, so each char maps back to exactly one
                // byte.
                bytes = encryptedStrings[slot].getBytes("ISO-8859-1");
                decryptedStrings[slot] = decodeModifiedUtf8(((Cipher) cipherState[0]).doFinal(bytes));
            }
            return decryptedStrings[slot];
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * First-call target of a string call site: it returns the decrypted string and replaces its
     * own target so that later calls skip decryption.
     */
    private static Object stringCallSiteTarget(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, Object[] arguments) {
        String s = decryptString(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
        // The new target is a constant String handle that accepts and ignores the (int, long)
        // arguments, which keeps the site's type unchanged.
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, s), 0, int.class, long.class));
        return s;
    }

    /**
     * Creates a call site of the requested type whose initial target is stringCallSiteTarget, with
     * lookup, the site itself and the name already bound.
     */
    private static CallSite bootstrapString(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // asCollector packs the site's parameters into the Object[] argument, and
            // explicitCastArguments adapts the Object return to the site's String type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringTargetHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string), methodType));
            return mutableCallSite;
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
        }
    }

    /**
     * Integer counterpart of decryptString: it maps (id, seed) to a slot with a different
     * constant, decrypts an 8-byte block and caches the result in intCache.
     */
    private static int decryptInt(int id, long seed) {
        int slot;
        // Each slot is decrypted only once; later calls return the boxed cached value.
        if (intCache[slot = id ^ (int) (seed & 32767L) ^ 11602] == null) {
            byte[] keyBytes = new byte[]{};
            long encrypted = longTable[slot];
            byte[] input = new byte[]{};
            Long threadId = Thread.currentThread().getId();
            Object[] cipherState = (Object[]) intCiphers.get(threadId);
            byte[] plain;
            try {
                if (cipherState == null) {
                    cipherState = new Object[3];
                    cipherState[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    cipherState[1] = SecretKeyFactory.getInstance("DES");
                    cipherState[2] = new IvParameterSpec(new byte[8]);
                    intCiphers.put(threadId, cipherState);
                }
                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(desKeySpec);
                Cipher cipher = (Cipher) cipherState[0];
                cipher.init(2, secretKey, (IvParameterSpec) cipherState[2]);
                plain = cipher.doFinal(input);
            } catch (Exception exception) {
                throw new RuntimeException("", exception);
            }
            // Only the low four bytes of the decrypted block form the int, big-endian: bytes
            // ending 00 00 01 00 yield 256.
            int value = (plain[4] & 255) << 24;
            value |= (plain[5] & 255) << 16;
            value |= (plain[6] & 255) << 8;
            value |= plain[7] & 255;
            intCache[slot] = value;
        }
        return intCache[slot];
    }

    /**
     * First-call target of an integer call site; after decrypting, it rebinds the site to a
     * constant so that the value is computed once per site.
     */
    private static int intCallSiteTarget(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, Object[] arguments) {
        int n = decryptInt(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
        // The constant handle drops the (int, long) arguments so that its type still matches
        // intType().
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, Integer.valueOf(n)), 0, int.class, long.class));
        return n;
    }

    /**
     * Integer twin of bootstrapString, binding intCallSiteTarget as the initial target.
     */
    private static CallSite bootstrapInt(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intTargetHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string), methodType));
            return mutableCallSite;
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
        }
    }

    /**
     * Throws t unchecked: T is inferred as RuntimeException at the call site, so checked
     * exceptions pass without a throws clause. It never returns; the return type only lets callers
     * write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Resolves string call site slot 0, linking it on first use, then invokes the current target,
     * which decrypts on the first call and returns a constant afterwards.
     */
    private static String stringSite0(int index, long seed) {
        final AtomicReferenceArray<CallSiteLinker> cache = CallSiteLinker.cells;
        CallSiteLinker cell = cache.get(0);
        if (cell == null) {
            try {
                final MethodHandle bootstrap = stringBootstrapHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final MethodType type = stringType();
                final Object s = CallSiteLinker.site(bootstrap, lookup, "", type);
                // keep stores the cell only if the slot is still empty, so threads racing on the
                // first call all end up using the same linked site.
                cell = CallSiteLinker.keep(0, s, null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the exact (int, long)String signature, hence the casts; any throwable
        // is rethrown unchanged through pass.
        try { return (String)((CallSite)cell.get()).getTarget().invokeExact((int)index, (long)seed); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    /**
     * Memoises the string bootstrap handle in slot 1; a lookup failure is turned into a
     * LinkageError and cached, so every later call rethrows it.
     */
    private static MethodHandle stringBootstrapHandle() {
        final AtomicReferenceArray<CallSiteLinker> cache = CallSiteLinker.cells;
        CallSiteLinker cell = cache.get(1);
        if (cell == null) {
            try {
                final Class<NettyCheckA> clazz = NettyCheckA.class;
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final MethodHandle methodHandle = lookup.findStatic(clazz, "", bootstrapType());
                cell = CallSiteLinker.keep(1, methodHandle, null);
            }
            catch (ReflectiveOperationException ex) {
                final LinkageError linkageError = CallSiteLinker.failure(ex);
                cell = CallSiteLinker.keep(1, null, linkageError);
            }
            catch (LinkageError linkageError2) {
                cell = CallSiteLinker.keep(1, null, linkageError2);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Builds the standard invokedynamic bootstrap shape, (Lookup, String, MethodType) returning
     * CallSite.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        final MethodType methodType = MethodType.methodType(CallSite.class, array);
        return methodType;
    }

    /**
     * Type of every string call site: (int, long) returning String.
     */
    private static MethodType stringType() {
        final Class<?>[] array = new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        final MethodType methodType = MethodType.methodType(String.class, array);
        return methodType;
    }

    private static String stringSite1(int index, long seed) {
        final AtomicReferenceArray<CallSiteLinker> cache = CallSiteLinker.cells;
        CallSiteLinker cell = cache.get(2);
        if (cell == null) {
            try {
                final MethodHandle bootstrap = stringBootstrapHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final MethodType type = stringType();
                final Object s = CallSiteLinker.site(bootstrap, lookup, "", type);
                cell = CallSiteLinker.keep(2, s, null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try { return (String)((CallSite)cell.get()).getTarget().invokeExact((int)index, (long)seed); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    private static int intSite0(int index, long seed) {
        final AtomicReferenceArray<CallSiteLinker> cache = CallSiteLinker.cells;
        CallSiteLinker cell = cache.get(3);
        if (cell == null) {
            try {
                final MethodHandle bootstrap = intBootstrapHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final MethodType type = intType();
                final Object s = CallSiteLinker.site(bootstrap, lookup, "", type);
                cell = CallSiteLinker.keep(3, s, null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteLinker.keep(3, null, linkageError);
            }
        }
        try { return (int)((CallSite)cell.get()).getTarget().invokeExact((int)index, (long)seed); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    private static MethodHandle intBootstrapHandle() {
        final AtomicReferenceArray<CallSiteLinker> cache = CallSiteLinker.cells;
        CallSiteLinker cell = cache.get(4);
        if (cell == null) {
            try {
                final Class<NettyCheckA> clazz = NettyCheckA.class;
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final MethodHandle methodHandle = lookup.findStatic(clazz, "", bootstrapType());
                cell = CallSiteLinker.keep(4, methodHandle, null);
            }
            catch (ReflectiveOperationException ex) {
                final LinkageError linkageError = CallSiteLinker.failure(ex);
                cell = CallSiteLinker.keep(4, null, linkageError);
            }
            catch (LinkageError linkageError2) {
                cell = CallSiteLinker.keep(4, null, linkageError2);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Type of every integer call site: (int, long) returning int.
     */
    private static MethodType intType() {
        final Class<?>[] array = new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        final MethodType methodType = MethodType.methodType(Integer.TYPE, array);
        return methodType;
    }

    private static int intSite1(int index, long seed) {
        final AtomicReferenceArray<CallSiteLinker> cache = CallSiteLinker.cells;
        CallSiteLinker cell = cache.get(5);
        if (cell == null) {
            try {
                final MethodHandle bootstrap = intBootstrapHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final MethodType type = intType();
                final Object s = CallSiteLinker.site(bootstrap, lookup, "", type);
                cell = CallSiteLinker.keep(5, s, null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteLinker.keep(5, null, linkageError);
            }
        }
        try { return (int)((CallSite)cell.get()).getTarget().invokeExact((int)index, (long)seed); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    private static int intSite2(int index, long seed) {
        final AtomicReferenceArray<CallSiteLinker> cache = CallSiteLinker.cells;
        CallSiteLinker cell = cache.get(6);
        if (cell == null) {
            try {
                final MethodHandle bootstrap = intBootstrapHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final MethodType type = intType();
                final Object s = CallSiteLinker.site(bootstrap, lookup, "", type);
                cell = CallSiteLinker.keep(6, s, null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteLinker.keep(6, null, linkageError);
            }
        }
        try { return (int)((CallSite)cell.get()).getTarget().invokeExact((int)index, (long)seed); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    private static String stringSite2(int index, long seed) {
        final AtomicReferenceArray<CallSiteLinker> cache = CallSiteLinker.cells;
        CallSiteLinker cell = cache.get(7);
        if (cell == null) {
            try {
                final MethodHandle bootstrap = stringBootstrapHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final MethodType type = stringType();
                final Object s = CallSiteLinker.site(bootstrap, lookup, "", type);
                cell = CallSiteLinker.keep(7, s, null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteLinker.keep(7, null, linkageError);
            }
        }
        try { return (String)((CallSite)cell.get()).getTarget().invokeExact((int)index, (long)seed); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    private static MethodHandle stringTargetHandle() {
        final AtomicReferenceArray<CallSiteLinker> cache = CallSiteLinker.cells;
        CallSiteLinker cell = cache.get(8);
        if (cell == null) {
            try {
                final Class<NettyCheckA> clazz = NettyCheckA.class;
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final MethodHandle methodHandle = lookup.findStatic(clazz, "", stringTargetType());
                cell = CallSiteLinker.keep(8, methodHandle, null);
            }
            catch (ReflectiveOperationException ex) {
                final LinkageError linkageError = CallSiteLinker.failure(ex);
                cell = CallSiteLinker.keep(8, null, linkageError);
            }
            catch (LinkageError linkageError2) {
                cell = CallSiteLinker.keep(8, null, linkageError2);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Matches stringCallSiteTarget: the three bound values plus the collected Object[] arguments,
     * returning Object.
     */
    private static MethodType stringTargetType() {
        final Class<?>[] array = new Class[4];
        array[0] = MethodHandles.Lookup.class;
        array[1] = MutableCallSite.class;
        array[2] = String.class;
        array[3] = Object[].class;
        final MethodType methodType = MethodType.methodType(Object.class, array);
        return methodType;
    }

    private static MethodHandle intTargetHandle() {
        final AtomicReferenceArray<CallSiteLinker> cache = CallSiteLinker.cells;
        CallSiteLinker cell = cache.get(9);
        if (cell == null) {
            try {
                final Class<NettyCheckA> clazz = NettyCheckA.class;
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final MethodHandle methodHandle = lookup.findStatic(clazz, "", intTargetType());
                cell = CallSiteLinker.keep(9, methodHandle, null);
            }
            catch (ReflectiveOperationException ex) {
                final LinkageError linkageError = CallSiteLinker.failure(ex);
                cell = CallSiteLinker.keep(9, null, linkageError);
            }
            catch (LinkageError linkageError2) {
                cell = CallSiteLinker.keep(9, null, linkageError2);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Same parameter list as stringTargetType, but returning int so that it matches
     * intCallSiteTarget.
     */
    private static MethodType intTargetType() {
        final Class<?>[] array = new Class[4];
        array[0] = MethodHandles.Lookup.class;
        array[1] = MutableCallSite.class;
        array[2] = String.class;
        array[3] = Object[].class;
        final MethodType methodType = MethodType.methodType(Integer.TYPE, array);
        return methodType;
    }

    /**
     * A memo cell holding either a linked value or the LinkageError from linking it; slots 0, 2
     * and 7 are string sites, 3, 5 and 6 are integer sites, 1 and 4 are bootstrap handles, and 8
     * and 9 are target handles.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinker(final Object obj, final LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        /**
         * First writer wins: compareAndSet ignores a second cell for an occupied slot, and the
         * read returns whichever cell is actually stored.
         */
        static CallSiteLinker keep(final int n, final Object obj, final LinkageError linkageError) {
            final int index = n;
            cells.compareAndSet(index, null, new CallSiteLinker(obj, linkageError));
            return cells.get(n);
        }

        /**
         * A cached failure is thrown again on every access instead of a retry being attempted.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals the requested type, which is arguments[2].
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object invoke = bootstrap.invokeWithArguments(arguments);
                if (!(invoke instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A type mismatch raises WrongMethodTypeException, which the catch below wraps in
                // BootstrapMethodError.
                if (!((CallSite)invoke).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return invoke;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError:
         * IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            final ReflectiveOperationException theException = ex;
            LinkageError linkageError2 = new IncompatibleClassChangeError(ex.getMessage());
            final ReflectiveOperationException exception = theException;
            if (exception instanceof IllegalAccessException) {
                linkageError2 = new IllegalAccessError(ex.getMessage());
            }
            final ReflectiveOperationException exception2 = theException;
            if (exception2 instanceof NoSuchMethodException) {
                linkageError2 = new NoSuchMethodError(ex.getMessage());
            }
            final ReflectiveOperationException exception3 = theException;
            if (exception3 instanceof NoSuchFieldException) {
                linkageError2 = new NoSuchFieldError(ex.getMessage());
            }
            final LinkageError linkageError3 = linkageError2;
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            linkageError3.initCause((ex.getCause() == null) ? theException : ex.getCause());
            return linkageError2;
        }

        /**
         * Same unchecked rethrow as rethrow; it lets the site methods propagate any throwable from
         * invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            // Ten cells, one for each slot index 0 through 9 used by the site and handle methods.
            cells = new AtomicReferenceArray<CallSiteLinker>(10);
        }
    }
}
