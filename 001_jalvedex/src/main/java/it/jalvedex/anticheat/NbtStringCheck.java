/*
 * Rewrites the entries of a string-list tag inside decoded NBT compounds, as a per-player check.
 * performCheck unpacks its argument array and hands the player, event and a derived key to
 * checkNbt. checkNbt looks up the list by a tag name produced at run time and replaces one
 * character with another in its entries. The tag name and both characters come from static tables
 * filled by DES decryption in the static initializer. They are fetched through call sites that
 * link on first use and are then fixed to a constant, and loadOptions sets the enabled flag that
 * checkNbt consults.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.NBTDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;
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
 * Handles NBTDecodeEvent values; the result tells the caller whether to let the data pass
 * unchanged (ALLOW) or that it was modified (CHANGE).
 */
public class NbtStringCheck extends AbstractCheck<NBTDecodeEvent> {
    /**
     * Written only by loadOptions and read by checkNbt; it stays false until loadOptions has run.
     */
    private boolean enabled;

    /**
     * Base value that other keys are derived from by XOR, here and in the key passed through
     * performCheck.
     */
    private static final long KEY = 30271783715524L;

    /**
     * Ciphertext per slot, as one char per byte; STRINGS below caches the plaintext of each slot
     * and is null until that slot is first decrypted.
     */
    private static final String[] ENCRYPTED_STRINGS;

    private static final String[] STRINGS;

    /**
     * Maps a thread id to that thread's Cipher, key factory and zero IV, so each thread reuses its
     * own objects instead of creating new ones per decryption.
     */
    private static final Map STRING_CIPHERS = new HashMap<>(13);

    /**
     * One 8-byte block per slot, packed into a long; INTS caches the decoded int per slot in the
     * same way STRINGS does.
     */
    private static final long[] ENCRYPTED_INTS;

    private static final Integer[] INTS;

    private static final Map INT_CIPHERS = new HashMap<>(13);

    static {
        try {
            // The derived j serves as the DES key for both tables built below.
            long j = KEY ^ 0x4C5053361EA2L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            // Splits j into 8 big-endian bytes, where byte i is (j << 8i) >>> 56; for j =
            // 0x0102030405060708 this gives 01 02 ... 08.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (j >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (j << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(bytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            String[] infos = new String[2];
            int i = 0;
            String info = "";
            int length = info.length();
            // Record layout: the first record is 16 chars long, and every later record is preceded
            // by one char holding its length. offset is bumped past that length char before each
            // read, so with a length char of 8 at position 16 the next read covers [17, 25).
            char index = 16;
            int offset = -1;
            while (true) {
                offset++;
                // ISO-8859-1 maps each char 0..255 to one byte, so the string carries raw
                // ciphertext bytes.
                String decodedString = decodeUtf8Bytes(cipher.doFinal(info.substring(offset, offset + index).getBytes("ISO-8859-1"))).intern();
                infos[i++] = decodedString;
                if ((offset += index) >= length) {
                    break;
                }
                index = info.charAt(offset);
            }
            ENCRYPTED_STRINGS = infos;
            STRINGS = new String[2];
            // NoPadding, because each stored value is exactly one 8-byte DES block.
            Cipher cipher2 = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory secretKeyFactory2 = SecretKeyFactory.getInstance("DES");
            byte[] bytes2 = new byte[8];
            bytes2[0] = (byte) (j >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                bytes2[i2] = (byte) (j << i2 * 8 >>> 56);
            }
            DESKeySpec keySpec2 = new DESKeySpec(bytes2);
            SecretKey secretKey2 = secretKeyFactory2.generateSecret(keySpec2);
            cipher2.init(2, secretKey2, new IvParameterSpec(new byte[8]));
            long[] values = new long[2];
            int i2 = 0;
            String str = "";
            int i3 = str.length();
            int i4 = 0;
            // Walks the source in 8-char steps and stores one decrypted block per step in values.
            do {
                int k = i4;
                i4 += 8;
                byte[] bytes3 = str.substring(k, i4).getBytes("ISO-8859-1");
                long l = (bytes3[0] & 0xFFL) << 56 | (bytes3[1] & 0xFFL) << 48 | (bytes3[2] & 0xFFL) << 40 | (bytes3[3] & 0xFFL) << 32 | (bytes3[4] & 0xFFL) << 24 | (bytes3[5] & 0xFFL) << 16 | (bytes3[6] & 0xFFL) << 8 | bytes3[7] & 0xFFL;
                bytes3 = cipher2.doFinal(new byte[]{});
                // Packs the 8 decrypted bytes big-endian into one long, with byte 0 as the most
                // significant.
                values[i2++] = (bytes3[0] & 0xFFL) << 56 | (bytes3[1] & 0xFFL) << 48 | (bytes3[2] & 0xFFL) << 40 | (bytes3[3] & 0xFFL) << 32 | (bytes3[4] & 0xFFL) << 24 | (bytes3[5] & 0xFFL) << 16 | (bytes3[6] & 0xFFL) << 8 | bytes3[7] & 0xFFL;
            } while (i4 < i3);
            ENCRYPTED_INTS = values;
            INTS = new Integer[2];
        } catch (Throwable throwable) {
            // Rethrows the original failure unwrapped, so class initialization fails with the real
            // cause.
            throw sneakyThrow(throwable);
        }
    }

    public NbtStringCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public void loadOptions() {
        // pathKey is derived in turn from keyL; both feed the path lookup below.
        long keyL = KEY ^ 0x6ECD5E12623CL;
        long pathKey = keyL ^ 0x12B60861D41CL;
        FileConfiguration configuration = this.getConfig(new Object[0]);
        String path = invokeStringSite(31878, (0x6CC06DF37F8C4665L ^ keyL));
        // Bukkit's getBoolean yields false when the path is absent, which leaves the check
        // disabled.
        this.enabled = configuration.getBoolean(buildPath(new Object[]{pathKey, path}));
    }

    @Override
    public boolean isPreVia() {
        // Constant answer: this check is flagged as pre-Via for every player and event.
        return true;
    }

    @Override
    public CheckResult performCheck(Object[] args) {
        // Argument order is player, key, event; checkNbt expects player, event, key, so the array
        // is rebuilt in that order.
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        // The incoming key is XORed here and again with KEY in checkNbt, and the result selects
        // slots and DES keys for every decryption in that call.
        long keyL = ((Long) args[1]) ^ 0x1CDC2F636BA5L;
        NBTDecodeEvent event1 = (NBTDecodeEvent) args[2];
        return checkNbt(new Object[]{player, event1, keyL});
    }

    public CheckResult checkNbt(Object[] args) {
        ProtocolPlayer player1 = (ProtocolPlayer) args[0];
        NBTDecodeEvent event1 = (NBTDecodeEvent) args[1];
        // l drives every table lookup below; a different caller key changes which slot is read and
        // which DES key is used.
        long l = ((Long) args[2]) ^ KEY;
        PacketWrapper[] wrappers = PacketWrappers.getWrappers();
        NBT nbt = event1.getNbt();
        // With a wrapper table present, non-compound NBT is let through; without one, the cast
        // below assumes a compound.
        if (wrappers != null) {
            if (!(nbt instanceof NBTCompound)) {
                return CheckResult.ALLOW;
            }
            nbt = event1.getNbt();
        }
        // getStringListTagOrNull returns null when the compound has no such string list.
        NBTList<NBTString> strings = ((NBTCompound) nbt).getStringListTagOrNull(invokeStringSite2(21463, (0x3BBF785FC53A44CAL ^ l)));
        // Only a non-negative l with no list returns ALLOW here; otherwise execution continues
        // with strings as looked up.
        if (l >= 0L && strings == null) {
            return CheckResult.ALLOW;
        }
        // i serves first as the enabled flag and then as the loop index. With wrappers present, a
        // disabled check returns ALLOW, and an enabled one restarts at entry 0. Without wrappers,
        // the loop starts at 1 if enabled or 0 if not, and breaks after one entry.
        int i = this.enabled ? 1 : 0;
        if (wrappers != null) {
            if (i == 0) {
                return CheckResult.ALLOW;
            }
            i = 0;
        }
        while (i < strings.size()) {
            NBTString nbtString = strings.getTag(i);
            String string = nbtString.getValue();
            // Every occurrence of the first decrypted char is replaced by the second; each int is
            // narrowed to its low 16 bits by the char cast.
            nbtString.setValue(string.replace((char) (invokeIntSite(19089, (0x5BBEDF43711DB05CL ^ l))), (char) (invokeIntSite2(1083, (0x23194F86DDD07EF7L ^ l)))));
            ++i;
            if (wrappers == null) {
                break;
            }
        }
        // Reached after the loop even when no entry was visited, so an empty list still reports
        // CHANGE.
        return CheckResult.CHANGE;
    }

    /**
     * Decodes UTF-8 sequences of up to three bytes into chars. A lead byte below 192 is copied as
     * is, 192..223 combines 5 + 6 bits (C3 A9 gives 0xE9), and higher bytes combine 4 + 6 + 6 bits
     * only when two more bytes follow, otherwise the lead byte is dropped. The buffer never
     * overflows because each char consumes at least one byte.
     */
    private static String decodeUtf8Bytes(byte[] value) {
        int i = 0;
        int j = value.length;
        char[] buffer = new char[j];
        int pos = 0;
        for (int k = 0; k < j; ) {
            if ((i = value[k] & 0xFF) < 192) {
                buffer[pos++] = (char) i;
            } else if (i < 224) {
                buffer[pos++] = (char) ((char) (i & 0x1F) << 6 | (char) (value[++k] & 0x3F));
            } else if (k < j - 2) {
                buffer[pos++] = (char) ((char) (i & 0xF) << 12 | (char) (value[++k] & 0x3F) << 6 | (char) (value[++k] & 0x3F));
            }
            ++k;
        }
        return new String(buffer, 0, pos);
    }

    // Decrypts the string at the index derived from mask and info, caching it per slot.
    private static String decryptString(int mask, long info) {
        try {
            // The slot index is mask XOR the low 15 bits of info XOR 0x1A1A; for example, if mask
            // ^ 0x1A1A equals info & 0x7FFF, slot 0 is read.
            mask ^= (int) (info & 0x7FFFL) ^ 0x1A1A;
            if (STRINGS[mask] == null) {
                Object[] objs;
                try {
                    Long keyL = Thread.currentThread().getId();
                    objs = (Object[]) STRING_CIPHERS.get(keyL);
                    if (objs == null) {
                        objs = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        STRING_CIPHERS.put(keyL, objs);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                // info also supplies the DES key, split big-endian exactly as in the static
                // initializer.
                byte[] bytes = new byte[8];
                bytes[0] = (byte) (info >>> 56);
                for (int i = 1; i < 8; i++) {
                    bytes[i] = (byte) (info << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(bytes);
                SecretKey secretKey = ((SecretKeyFactory) objs[1]).generateSecret(keySpec);
                ((Cipher) objs[0]).init(2, secretKey, (IvParameterSpec) objs[2]);
                // The ciphertext is turned back into bytes via ISO-8859-1, decrypted, and decoded
                // by decodeUtf8Bytes before being cached.
                byte[] encrypted = ENCRYPTED_STRINGS[mask].getBytes("ISO-8859-1");
                STRINGS[mask] = decodeUtf8Bytes(((Cipher) objs[0]).doFinal(encrypted));
            }
            return STRINGS[mask];
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Decrypts once, then retargets the call site to a constant that ignores its (int, long)
     * arguments, so later calls through this site skip decryption.
     */
    private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite site, String methodName, Object[] args) {
        String string = decryptString(((Integer) args[0]), ((Long) args[1]));
        MethodHandle handle = MethodHandles.constant(String.class, (Object) string);
        handle = MethodHandles.dropArguments(handle, 0, Integer.TYPE, Long.TYPE);
        site.setTarget(handle);
        return string;
    }

    /**
     * Builds a site whose first target is bootstrapString, with lookup, site and name bound. The
     * (int, long) arguments are collected into Object[] and adapted to type by
     * explicitCastArguments. The first call therefore runs bootstrapString, which swaps in the
     * constant.
     */
    private static CallSite bootstrapStringSite(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle handle = stringBootstrapHandle();
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, site, methodName);
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(methodName).append(" : ").append(type.toString()).toString(), e);
        }
        return site;
    }

    // Decrypts the int at the index derived from mask and keySeed, caching it per slot.
    private static int decryptInt(int mask, long keySeed) {
        // Same slot scheme as decryptString, but with 0x77CB as the fixed XOR.
        mask ^= (int) (keySeed & 0x7FFFL) ^ 0x77CB;
        if (INTS[mask] == null) {
            byte[] keyBytes = new byte[]{};
            long encrypted = ENCRYPTED_INTS[mask];
            byte[] input = new byte[]{};
            Long keyL = Thread.currentThread().getId();
            Object[] objs = (Object[]) INT_CIPHERS.get(keyL);
            byte[] digits;
            try {
                if (objs == null) {
                    objs = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                    INT_CIPHERS.put(keyL, objs);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) objs[1]).generateSecret(keySpec);
                Cipher cipher = (Cipher) objs[0];
                cipher.init(2, secretKey, (IvParameterSpec) objs[2]);
                digits = cipher.doFinal(input);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // Only bytes 4..7 of the decrypted block form the int, big-endian; bytes 00 00 00 41
            // give 65, and bytes 0..3 are ignored.
            int i = (digits[4] & 0xFF) << 24 | (digits[5] & 0xFF) << 16 | (digits[6] & 0xFF) << 8 | digits[7] & 0xFF;
            INTS[mask] = i;
        }
        return INTS[mask];
    }

    /**
     * Same pattern as bootstrapString, but it caches an int constant on the site.
     */
    private static int bootstrapInt(MethodHandles.Lookup lookup, MutableCallSite site, String methodName, Object[] args) {
        int index = decryptInt(((Integer) args[0]), ((Long) args[1]));
        MethodHandle handle = MethodHandles.constant(Integer.TYPE, (Object) index);
        handle = MethodHandles.dropArguments(handle, 0, Integer.TYPE, Long.TYPE);
        site.setTarget(handle);
        return index;
    }

    /**
     * Int counterpart of bootstrapStringSite, with intBootstrapHandle as the first target.
     */
    private static CallSite bootstrapIntSite(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle handle = intBootstrapHandle();
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, site, methodName);
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(methodName).append(" : ").append(type.toString()).toString(), e);
        }
        return site;
    }

    /**
     * The unchecked cast to T lets checked exceptions escape without a throws clause. The declared
     * return type lets callers write throw sneakyThrow(...) so the compiler treats the path as
     * ended.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links cell 0 once, storing either the call site or the LinkageError, so a failed link is
     * rethrown on every later call by entry.get(). invokeExact needs the argument and return types
     * to match (int, long) -> String exactly.
     */
    private static String invokeStringSite(int index, long key) {
        Linkage entry = (Linkage) Linkage.cells.get(0);
        if (entry == null) {
            try {
                Object target = Linkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType());
                entry = Linkage.keep(0, target, null);
            } catch (LinkageError error) {
                entry = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1; a reflective failure is turned into the matching
     * LinkageError by Linkage.failure.
     */
    private static MethodHandle stringSiteBootstrap() {
        Linkage entry = (Linkage) Linkage.cells.get(1);
        if (entry == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(NbtStringCheck.class, "", siteBootstrapType());
                entry = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException exception) {
                entry = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                entry = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) entry.get();
    }

    /**
     * Shape (Lookup, String, MethodType) -> CallSite, which matches bootstrapStringSite and
     * bootstrapIntSite.
     */
    private static MethodType siteBootstrapType() {
        Class<?>[] classes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classes);
    }

    private static MethodType stringSiteType() {
        Class<?>[] classes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Same as invokeStringSite but on cell 2, so it owns a separate call site and its own cached
     * constant.
     */
    private static String invokeStringSite2(int index, long key) {
        Linkage entry = (Linkage) Linkage.cells.get(2);
        if (entry == null) {
            try {
                Object target = Linkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType());
                entry = Linkage.keep(2, target, null);
            } catch (LinkageError error) {
                entry = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Int version of invokeStringSite, on cell 3; the call shape must be exactly (int, long) ->
     * int.
     */
    private static int invokeIntSite(int index, long key) {
        Linkage entry = (Linkage) Linkage.cells.get(3);
        if (entry == null) {
            try {
                Object target = Linkage.site(intSiteBootstrap(), MethodHandles.lookup(), "", intSiteType());
                entry = Linkage.keep(3, target, null);
            } catch (LinkageError error) {
                entry = Linkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 4; it is looked up separately from the string bootstrap in cell 1 but has the
     * same type.
     */
    private static MethodHandle intSiteBootstrap() {
        Linkage entry = (Linkage) Linkage.cells.get(4);
        if (entry == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(NbtStringCheck.class, "", siteBootstrapType());
                entry = Linkage.keep(4, handle, null);
            } catch (ReflectiveOperationException exception) {
                entry = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                entry = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType intSiteType() {
        Class<?>[] classes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(Integer.TYPE, classes);
    }

    /**
     * Separate int call site in cell 5, so the two chars in checkNbt each cache their own
     * constant.
     */
    private static int invokeIntSite2(int index, long key) {
        Linkage entry = (Linkage) Linkage.cells.get(5);
        if (entry == null) {
            try {
                Object target = Linkage.site(intSiteBootstrap(), MethodHandles.lookup(), "", intSiteType());
                entry = Linkage.keep(5, target, null);
            } catch (LinkageError error) {
                entry = Linkage.keep(5, null, error);
            }
        }
        try {
            return (int) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 6 caches the handle used as the first target of string sites; its type comes from
     * stringBootstrapType.
     */
    private static MethodHandle stringBootstrapHandle() {
        Linkage entry = (Linkage) Linkage.cells.get(6);
        if (entry == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(NbtStringCheck.class, "", stringBootstrapType());
                entry = Linkage.keep(6, handle, null);
            } catch (ReflectiveOperationException exception) {
                entry = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                entry = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] classes = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * Cell 7 caches the int counterpart; it differs from the string one only in returning int.
     */
    private static MethodHandle intBootstrapHandle() {
        Linkage entry = (Linkage) Linkage.cells.get(7);
        if (entry == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(NbtStringCheck.class, "", intBootstrapType());
                entry = Linkage.keep(7, handle, null);
            } catch (ReflectiveOperationException exception) {
                entry = Linkage.keep(7, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                entry = Linkage.keep(7, null, error);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType intBootstrapType() {
        Class<?>[] classes = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Integer.TYPE, classes);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. cells has one slot for each
     * of cells 0..7 used above.
     */
    private static final class Linkage {
        static final AtomicReferenceArray cells = new AtomicReferenceArray(8);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first entry stored. Racing threads all receive that stored
         * entry, which may not be the one they built.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return (Linkage) cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type. Errors pass through, and any other throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... typeArgs) {
            try {
                Object site = bootstrap.invokeWithArguments(typeArgs);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(typeArgs[2])) {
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
         * Requires a bootstrap with at least two parameters and a Lookup first. It then passes the
         * bootstrap result through an identity handle of the requested class to convert it.
         */
        static Object constant(MethodHandle bootstrap, Object... typeArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle id = MethodHandles.identity((Class<?>) typeArgs[2]);
                return id.invoke(bootstrap.invokeWithArguments(typeArgs));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the cause if it is already a LinkageError. Otherwise it maps IllegalAccess,
         * NoSuchMethod and NoSuchField exceptions to the matching Error, with
         * IncompatibleClassChangeError as the fallback. The cause is the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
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

        /**
         * Same unchecked rethrow as sneakyThrow, used by the invoke helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
