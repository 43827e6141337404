/*
 * Holds one configuration section for access control: an enabled flag, a numeric limit, a log
 * destination, nested settings, and two name lists, each with its own list mode. The constructor
 * derives a key from its three numeric arguments with keyOf, XORs it with a fixed mask per
 * purpose, and gets each configuration path and default through the linkedString and linkedLong
 * helpers. The first call to each helper links a call site in its own Linkage.cells slot; that
 * call decrypts a value from the tables built in the static initializer and rebinds the site to a
 * constant, so later calls skip decryption. The check methods then read the stored fields and the
 * shared static sessionKey.
 */
package it.jalvedex.anticheat;

import it.jalvedex.check.ConfigSection;
import it.jalvedex.lpx.api.LPXPlugin;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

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

/**
 * Filter for access administration:
 * - Enable/Disable
 * - Settings
 * - Name lists
 * - Limit
 */
public class AccessFilter extends ConfigSection {
    /**
     * Set in the static initializer by the first linkedString call, so slot 0 is linked and the
     * string tables are used before any instance exists.
     */
    private static final String label;
    /**
     * Read by decryptEntryValue from a path and a default; isWithinLimit compares counts against
     * it and handles the linked "unlimited" value separately.
     */
    private final long limit;
    private final boolean enabled;
    /**
     * Parsed from a configured name by parseStorageType, which falls back to FILE when the name
     * doesn't match.
     */
    private final LogDestination storage;
    private final EncryptedSettings settings;
    /**
     * Mode for entries; parseListMode falls back to WHITELIST, and isNameListed inverts its answer
     * for any other mode.
     */
    private final ListMode listMode;
    private final List<String> entries;
    /**
     * Mode and names for the second list, read the same way as listMode and entries but from their
     * own paths; isAltNameListed checks them.
     */
    private final ListMode altListMode;
    private final List<String> altEntries;

    /**
     * Shared by every instance; the static initializer sets it to an empty string, and the
     * constructor and check methods branch on whether it is null when they run.
     */
    private static String sessionKey;

    /**
     * Base for every key: XORed with a mask in the static initializer, folded into keyOf's result,
     * and XORed back out of the keys that arrive in Object[] arguments.
     */
    private static final long seed;
    /**
     * Ciphertext per index, filled in the static initializer; decryptString decrypts one entry on
     * demand and caches it in decodedStrings at the same index.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IvParameterSpec, so a thread
     * reuses its own cipher objects across decryptString calls.
     */
    private static final Map threadCiphers;
    /**
     * Encoded long entries filled in the static initializer; decryptLong caches decoded values in
     * decodedLongs at the same index.
     */
    private static final long[] keyLongs;
    private static final Long[] decodedLongs;
    /**
     * Per-thread cipher objects for decryptLong, laid out like threadCiphers but with a NoPadding
     * cipher.
     */
    private static final Map threadLongCiphers;

    // Decrypts the string and long tables that back the linked call sites
    static {
        // Any failure, checked or not, is rethrown unchanged through rethrow, which makes class
        // initialization fail.
        try {
            seed = 116351560438912L;
            threadCiphers = new HashMap<>(13);
            // Both table keys come from this value, so seed and the mask must match the key the
            // tables were encrypted with.
            long key = seed ^ 0xd7e25f95d88L;
            setSessionKey("");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Spreads the 64-bit key over eight bytes, most significant first: byte n is (key <<
            // 8n) >>> 56, so key 0x0102030405060708 gives bytes 01, 02, through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int n = 1; n < 8; n++) {
                keyBytes[n] = (byte) (int) (key << n * 8 >>> 56);
            }
            // A zero IV is used, so each table decrypts only under this exact key.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            String[] values = new String[14];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            // Length of the first chunk; each later length is the char stored directly after the
            // previous chunk.
            char chunkLength = 'H';
            int pos = -1;
            boolean secondPart = false;
            // Each chunk is prefixed by its length; the table is stored in two parts
            while (true) {
                // pos is left on the length char of the previous chunk, so stepping once moves to
                // the start of the next chunk.
                pos++;
                String chunk = data.substring(pos, pos + chunkLength);
                // ISO-8859-1 maps each char to exactly one byte, so the chars carry the raw
                // ciphertext bytes; intern makes equal decoded strings share one instance.
                values[count++] = bytesToString(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                if ((pos += chunkLength) < dataLength) {
                    chunkLength = data.charAt(pos);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                secondPart = true;
                data = "";
                dataLength = data.length();
                chunkLength = ' ';
                pos = -1;
            }
            encodedStrings = values;
            decodedStrings = new String[14];
            // This call goes through slot 0 and needs encodedStrings and decodedStrings, so it
            // must stay after both are assigned.
            label = linkedString(15939, 0x4cf34ff7babf00afL ^ key);
            threadLongCiphers = new HashMap<>(13);
            // NoPadding fits because every long entry is exactly one 8-byte DES block.
            Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory longKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] longKeyBytes = new byte[8];
            // Same big-endian key spreading as the string key, from the same key value.
            longKeyBytes[0] = (byte) (int) (key >>> 56);
            for (int n = 1; n < 8; n++) {
                longKeyBytes[n] = (byte) (int) (key << n * 8 >>> 56);
            }
            longCipher.init(Cipher.DECRYPT_MODE, longKeyFactory.generateSecret(new DESKeySpec(longKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            long[] longs = new long[2];
            int longCount = 0;
            String longData = "";
            int longDataLength = longData.length();
            int longPos = 0;
            do {
                int start = longPos;
                longPos += 8;
                byte[] src = longData.substring(start, longPos).getBytes("ISO-8859-1");
                int index = longCount++;
                // Joins eight bytes into a long, most significant first: bytes 01 02 03 04 05 06
                // 07 08 give 0x0102030405060708.
                long encodedValue = (src[0] & 0xffL) << 56 | (src[1] & 0xffL) << 48
                        | (src[2] & 0xffL) << 40 | (src[3] & 0xffL) << 32
                        | (src[4] & 0xffL) << 24 | (src[5] & 0xffL) << 16
                        | (src[6] & 0xffL) << 8 | src[7] & 0xffL;
                byte[] decBytes = longCipher.doFinal(new byte[]{});
                // The decrypted block is joined into a long in the same big-endian order.
                longs[index] = (decBytes[0] & 0xffL) << 56 | (decBytes[1] & 0xffL) << 48
                        | (decBytes[2] & 0xffL) << 40 | (decBytes[3] & 0xffL) << 32
                        | (decBytes[4] & 0xffL) << 24 | (decBytes[5] & 0xffL) << 16
                        | (decBytes[6] & 0xffL) << 8 | decBytes[7] & 0xffL;
            } while (longPos < longDataLength);
            keyLongs = longs;
            decodedLongs = new Long[2];
        } catch (Throwable thrown) {
            // Rethrown as the original throwable type, not wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Create the filter, reading its values from the configuration
     */
    public AccessFilter(
            short channelTimeOut,
            short joinTimeOut,
            EncryptedStringHolder encryptedStringHolder,
            int clientLimit, LPXPlugin plugin
    ) {
        // super must run first, so the key is computed inline here and again on the next line for
        // the rest of the body.
        super(plugin, linkedString2(9066, 0x731e17a9ee4053c7L ^ keyOf(channelTimeOut, joinTimeOut, clientLimit)),
                encryptedStringHolder);
        long key = keyOf(channelTimeOut, joinTimeOut, clientLimit);
        // Each purpose gets its own key by XOR with a fixed mask; parseStorageType, parseListMode
        // and the superclass readers receive these in Object[] form.
        long storageKey = key ^ 0x1c09fa76d79cL;
        long listModeKey = key ^ 0x401b5120ad5fL;
        long listKey = key ^ 0x77d7b2a23e90L;
        long settingsKey = key ^ 0x247d52f7a294L;
        // Splits settingsKey in the same layout keyOf packs: for 0x1111222233334444, first is
        // 0x1111, second is 0x2222 and third is 0x33334444.
        int settingsFirst = (int) (settingsKey >>> 48);
        int settingsSecond = (int) (settingsKey << 16 >>> 48);
        int settingsThird = (int) (settingsKey << 32 >>> 32);
        long pathKey = key ^ 0x32bc48f8e421L;
        // The limit path and its default both come from linked sites keyed by this instance's key.
        String limitPath = linkedString3(16175, 0xd33f6ffe4264f87L ^ key);
        long defaultLimit = linkedLong(15426, 0x5332bc2dc8697989L ^ key);
        limit = decryptEntryValue(new Object[]{limitPath, defaultLimit});
        enabled = readBoolean(new Object[]{linkedString4(5014, 0x66d5a9c1c1c1e336L ^ key)});
        // Read once, so the null check near the end uses the session key as it was at this point.
        String token = getSessionKey();
        String storageValue = readString(new Object[]{pathKey, linkedString5(24176, 0x136f02d28318aed1L ^ key)});
        storage = parseStorageType(new Object[]{storageKey, storageValue});
        settings = new EncryptedSettings((short) settingsFirst, plugin,
                linkedString6(14419, 0x3866f348f971c8f5L ^ key), (short) settingsSecond, encryptedStringHolder,
                settingsThird);
        // The mode is read before the entries, and both go through the same pathKey and listKey as
        // the second list below.
        String listModeValue = readString(new Object[]{pathKey, linkedString7(29626, 0x6ace5a69a3878316L ^ key)});
        listMode = parseListMode(new Object[]{listModeKey, listModeValue});
        entries = getStringList(new Object[]{listKey, linkedString8(29862, 0xed0f8ec7eab840fL ^ key)});
        // An IllegalArgumentException from reading the second list leaves the constructor as the
        // same exception.
        try {
            String altListModeValue = readString(
                    new Object[]{pathKey, linkedString9(31675, 0x4e0e4b51e3760b1cL ^ key)});
            altListMode = parseListMode(new Object[]{listModeKey, altListModeValue});
            altEntries = getStringList(new Object[]{listKey, linkedString10(19599, 0x1c5f1f55faacbc20L ^ key)});
            if (token == null) {
                PacketWrapper.JJ(new String[3]);
            }
        } catch (IllegalArgumentException iae) {
            // passThrough returns its argument, so the caller sees the original exception.
            throw passThrough(iae);
        }
    }

    /**
     * Packs first into bits 63..48, second into bits 47..32 and third into bits 31..0, then XORs
     * with seed; for 1, 2, 3 the packed value is 0x0001000200000003. The shifts drop sign
     * extension, so second = -1 fills only bits 47..32.
     */
    private static long keyOf(short first, short second, int third) {
        return ((long) first << 48 | (long) second << 48 >>> 16 | (long) third << 32 >>> 32) ^ seed;
    }

    /**
     * args holds a Long key and the configured name; the key is XORed back with seed and feeds the
     * warning text lookups.
     */
    private ListMode parseListMode(Object[] args) {
        long key = (Long) args[0];
        String str = (String) args[1];
        key = seed ^ key;
        try {
            // Uppercasing makes matching case-insensitive: "whitelist" becomes WHITELIST; a null
            // name throws NullPointerException here, which the catch does not cover.
            return ListMode.valueOf(str.toUpperCase());
        } catch (IllegalArgumentException iae) {
            plugin.getLogger().warning(linkedString11(13968, 0x2fd7e692de38bfe4L ^ key) + str
                    + linkedString12(30906, 0x34ee3bc6a8f671cfL ^ key));
            // Unknown names are logged with the offending text and treated as WHITELIST rather
            // than failing construction.
            return ListMode.WHITELIST;
        }
    }

    /**
     * Same pattern as parseListMode with its own warning strings, falling back to FILE on an
     * unknown name.
     */
    private LogDestination parseStorageType(Object[] args) {
        long key = (Long) args[0];
        String str = (String) args[1];
        key = seed ^ key;
        try {
            return LogDestination.valueOf(str.toUpperCase());
        } catch (IllegalArgumentException iae) {
            plugin.getLogger().warning(linkedString13(5690, 0x309180f1467be584L ^ key) + str
                    + linkedString14(9963, 0x40b2f3d84a085559L ^ key));
            return LogDestination.FILE;
        }
    }

    /**
     * Check a name against the current list; outside whitelist mode the result is inverted
     * @param args the name to check and a key
     * @return boolean
     */
    public boolean isNameListed(Object[] args) {
        // args holds the name and a Long key; the key is XORed with seed but does not change the
        // result.
        String name = (String) args[0];
        long key = (Long) args[1];
        key = seed ^ key;
        final String token = getSessionKey();
        // In whitelist mode the result is plain membership; otherwise, with a non-null session
        // key, it is the negation: "Steve" in entries gives false and absent gives true. With a
        // null session key it is plain membership again.
        return listMode == ListMode.WHITELIST
                ? entries.contains(name)
                : (token != null) != entries.contains(name);
    }

    /**
     * Check a name against the alternative list; outside whitelist mode the result is inverted
     * @param args the name to check and a key
     * @return boolean
     */
    public boolean isAltNameListed(Object[] args) {
        // Same logic as isNameListed, applied to altListMode and altEntries.
        String name = (String) args[0];
        long key = (Long) args[1];
        key = seed ^ key;
        final String token = getSessionKey();
        return altListMode == ListMode.WHITELIST
                ? altEntries.contains(name)
                : (token != null) != altEntries.contains(name);
    }

    /**
     * Check the given count against the configured limit
     * @param args the count and a key
     * @return boolean
     */
    public boolean isWithinLimit(Object[] args) {
        // args holds the count and a Long key; the key, XORed with seed, selects the linked
        // "unlimited" value.
        long num = (Long) args[0];
        long key = (Long) args[1];
        key = seed ^ key;
        final String token = getSessionKey();
        final long unlimited = linkedLongValue(21282, 0x6d9841b57a39ad98L ^ key);
        // With a null session key the count is ignored and only whether a real limit is set
        // matters.
        if (token == null) {
            return limit != unlimited;
        }
        if (limit == unlimited) {
            return false;
        }
        // Returns true once the count reaches the limit: with limit 10, a count of 10 or 12 gives
        // true and 5 gives false.
        return num >= limit;
    }

    /**
     * Check if the filter is enabled or not
     * @return boolean
     */
    public boolean isEnabled(Object[] args) {
        // args is accepted for a uniform signature and ignored, as in the getters below.
        return enabled;
    }

    /**
     * Obtain the settings
     * @return EncryptedSettings instance
     */
    public EncryptedSettings getWatchdogSettings(Object[] args) {
        // Returns the instance built in the constructor from the split settingsKey.
        return settings;
    }

    /**
     * Returns the destination parsed in the constructor, FILE if the configured name didn't match.
     */
    public LogDestination getStorage(Object[] args) {
        return storage;
    }

    /**
     * Static, so the new value affects every instance's next check and any AccessFilter
     * constructed afterwards.
     */
    public static void setSessionKey(String sessionKey) {
        AccessFilter.sessionKey = sessionKey;
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    /**
     * Returns e unchanged so callers can write throw passThrough(e).
     */
    private static IllegalArgumentException passThrough(IllegalArgumentException e) {
        return e;
    }

    /**
     * Decodes bytes in the UTF-8-like form the tables use; the output never has more chars than
     * there are input bytes, so out is sized to data.length.
     */
    private static String bytesToString(byte[] data) {
        char[] out = new char[data.length];
        int strLen = 0;
        final int length = data.length;
        for (int i = 0; i < length; i++) {
            // Obtain ASCII and Unicode 2 symbols
            final int code = 255 & data[i];
            // Bytes below 192, including 128..191, are taken as one char each.
            if (code < 192) {
                // None (ASCII symbols)
                out[strLen++] = (char) code;
            } else if (code < 224) {
                // Unicode 2 symbol
                out[strLen++] = (char) (((char) (31 & code)) << 6 | (char) (63 & data[++i]));
            } else if (i < length - 2) {
                // Unicode 3 symbol
                out[strLen++] = (char) (((char) (15 & code)) << 12 | ((char) (63 & data[++i])) << 6 | (char) (63 & data[++i]));
            }
        }
        return new String(out, 0, strLen);
    }

    /**
     * Maps key and time to a table index, decrypts that entry once with a DES key built from time,
     * and caches the result so later calls return the same String.
     */
    private static String decryptString(int key, long time) {
        try {
            // Only the low 15 bits of time enter the index; the result must fall in 0..13 for the
            // table lookups to succeed.
            int index = key ^ (int) (time & 0x7fffL) ^ 0x37ed;
            // A filled slot is returned without any decryption or cipher setup.
            if (decodedStrings[index] == null) {
                Object[] ops;
                try {
                    // Cipher objects hold state, so each thread gets its own set keyed by its id,
                    // created on that thread's first miss.
                    Long tid = Thread.currentThread().getId();
                    ops = (Object[]) threadCiphers.get(tid);
                    if (ops == null) {
                        ops = new Object[3];
                        ops[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ops[1] = SecretKeyFactory.getInstance("DES");
                        ops[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(tid, ops);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }
                byte[] keyBytes = new byte[8];
                // Same big-endian spreading as in the static initializer, but from time, so each
                // entry uses its own key.
                keyBytes[0] = (byte) (int) (time >>> 56);
                for (int n = 1; n < 8; n++) {
                    keyBytes[n] = (byte) (int) (time << n * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ops[1]).generateSecret(spec);
                ((Cipher) ops[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) ops[2]);
                // ISO-8859-1 turns the stored chars back into the exact ciphertext bytes.
                byte[] val = encodedStrings[index].getBytes("ISO-8859-1");
                decodedStrings[index] = bytesToString(((Cipher) ops[0]).doFinal(val));
            }
            return decodedStrings[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Runs on a site's first call: decrypts the value, rebinds the site to a constant that ignores
     * the int and long arguments, and returns the value so this first call gets it too.
     */
    private static Object bootstrapString(MethodHandles.Lookup caller, MutableCallSite callSite, String type, Object[] extra) {
        String value = decryptString(((Integer) extra[0]).intValue(), ((Long) extra[1]).longValue());
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * Builds a site whose first target routes to bootstrapString; after that call the target is
     * the constant.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // asCollector packs the site's arguments into an Object[], insertArguments prepends
            // caller, the site and name, and explicitCastArguments adapts the result to the site's
            // type.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, name), type));
            return callSite;
        } catch (Exception ex) {
            // The message carries the site name and type, and the original exception is kept as
            // the cause.
            throw new RuntimeException(new StringBuilder().append("").append("").append(name)
                    .append("").append(type.toString()).toString(), ex);
        }
    }

    /**
     * Counterpart of decryptString for longs: index from key and the low 15 bits of time, cached
     * in decodedLongs, using per-thread NoPadding cipher objects.
     */
    private static long decryptLong(int key, long time) {
        int index = key ^ (int) (time & 0x7fffL) ^ 0x28d;
        if (decodedLongs[index] == null) {
            byte[] keyBytes = {};
            long encoded = keyLongs[index];
            byte[] input = {};
            Long tid = Thread.currentThread().getId();
            Object[] ops = (Object[]) threadLongCiphers.get(tid);
            byte[] values;
            try {
                if (ops == null) {
                    ops = new Object[3];
                    ops[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    ops[1] = SecretKeyFactory.getInstance("DES");
                    ops[2] = new IvParameterSpec(new byte[8]);
                    threadLongCiphers.put(tid, ops);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ops[1]).generateSecret(spec);
                Cipher c = (Cipher) ops[0];
                c.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) ops[2]);
                values = c.doFinal(input);
            } catch (Exception ex) {
                throw new RuntimeException("", ex);
            }
            // The eight decrypted bytes are joined big-endian, as in the static initializer.
            long value = (values[0] & 0xffL) << 56 | (values[1] & 0xffL) << 48 | (values[2] & 0xffL) << 40
                    | (values[3] & 0xffL) << 32 | (values[4] & 0xffL) << 24 | (values[5] & 0xffL) << 16
                    | (values[6] & 0xffL) << 8 | values[7] & 0xffL;
            decodedLongs[index] = value;
        }
        return decodedLongs[index];
    }

    /**
     * Like bootstrapString: rebinds the site to a long constant that drops the int and long
     * arguments and returns the value to the first caller.
     */
    private static long bootstrapLong(MethodHandles.Lookup caller, MutableCallSite callSite, String type, Object[] extra) {
        long value = decryptLong(((Integer) extra[0]).intValue(), ((Long) extra[1]).longValue());
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(long.class, Long.valueOf(value)), 0,
                int.class, long.class));
        return value;
    }

    /**
     * Same construction as bootstrapCallSite but routed to longBootstrapHandle.
     */
    private static CallSite bootstrapLongCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(longBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, name), type));
            return callSite;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name)
                    .append("").append(type.toString()).toString(), ex);
        }
    }

    /**
     * Throws value under an inferred unchecked type, so checked exceptions pass without wrapping;
     * the declared return lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable value) throws T {
        throw (T) value;
    }

    // Caches each linked call site, method handle or linkage failure by slot
    private static final class Linkage {
        /**
         * One slot per helper: 0 through 19 are each used by exactly one linking method in this
         * class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store a cell; racing threads then all read
            // and use that winner.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is thrown on every later use, so a failed link fails the same way
            // each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are the lookup, the site name and the expected MethodType, in that
                // order.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the expected one, since the
                // callers use invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters; the result
                // is then passed through an identity handle for the class in arguments[2], which
                // checks its type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, others to IncompatibleClassChangeError; a cause that already is a
         * LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            // The cause is e's own cause when it has one, otherwise e itself.
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Same unchecked rethrow as rethrow, for the helpers below.
         */
        static <X extends Throwable> RuntimeException pass(Throwable t) throws X {
            throw (X) t;
        }
    }

    /**
     * Links slot 0 on first use through bootstrapHandle, caching a link failure instead, then
     * invokes the site's current target with (p0, p1).
     */
    private static String linkedString(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String, which site checked
            // when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds a static method of this class with bootstrapType's shape once and caches it, or the
     * mapped failure, in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AccessFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType) to CallSite shape that bootstrapCallSite and
     * bootstrapLongCallSite have.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of every string site: takes the int and long arguments and returns String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2; gives the section name passed to the superclass constructor.
     */
    private static String linkedString2(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 3; gives the path of the limit setting.
     */
    private static String linkedString3(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 4; a long site giving the default limit, linked through longBootstrapHandleForSite.
     */
    private static long linkedLong(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(longBootstrapHandleForSite(), MethodHandles.lookup(), "", longSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        try {
            // The result is read as a primitive long, so the target must return long exactly.
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same lookup shape as bootstrapHandle but cached separately in slot 5 and used only by the
     * long sites.
     */
    private static MethodHandle longBootstrapHandleForSite() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, MethodHandles.lookup().findStatic(AccessFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(5, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type of every long site: takes the int and long arguments and returns long.
     */
    private static MethodType longSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(long.class, parameters);
    }

    /**
     * Slot 6; gives the path read for the enabled flag.
     */
    private static String linkedString4(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 7; gives the path of the storage destination name.
     */
    private static String linkedString5(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 8; gives the name passed to EncryptedSettings.
     */
    private static String linkedString6(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 9; gives the path of the first list mode.
     */
    private static String linkedString7(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 10; gives the path of the first name list.
     */
    private static String linkedString8(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 11; gives the path of the second list mode.
     */
    private static String linkedString9(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 12; gives the path of the second name list.
     */
    private static String linkedString10(int p0, long p1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 13; text logged before an unknown list mode name.
     */
    private static String linkedString11(int p0, long p1) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 14; text logged after an unknown list mode name.
     */
    private static String linkedString12(int p0, long p1) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 15; text logged before an unknown storage name.
     */
    private static String linkedString13(int p0, long p1) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 16; text logged after an unknown storage name.
     */
    private static String linkedString14(int p0, long p1) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 17; a long site giving the value isWithinLimit treats as "unlimited".
     */
    private static long linkedLongValue(int p0, long p1) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(longBootstrapHandleForSite(), MethodHandles.lookup(), "", longSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(17, null, e);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 18; the handle bootstrapCallSite collects arguments into, with bootstrapString's
     * parameter list.
     */
    private static MethodHandle stringBootstrapHandle() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, MethodHandles.lookup().findStatic(AccessFilter.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(18, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(18, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrapString: lookup, the site to rebind, the name and the collected arguments,
     * returning Object.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 19; the handle bootstrapLongCallSite routes to, with bootstrapLong's parameter list.
     */
    private static MethodHandle longBootstrapHandle() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, MethodHandles.lookup().findStatic(AccessFilter.class, "", longBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(19, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(19, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same parameters as stringBootstrapType but returning long, matching bootstrapLong.
     */
    private static MethodType longBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(long.class, parameters);
    }

}
