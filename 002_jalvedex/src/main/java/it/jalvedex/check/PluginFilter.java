/*
 * Reads a plugin configuration section into a time threshold, an enabled flag and two name lists,
 * each with a whitelist or blacklist mode, and answers membership, expiry and enabled queries from
 * those fields. Configuration keys, the default threshold and the expiry sentinel are not written
 * as literals: each accessor passes an (int, long) pair to a lazily linked MutableCallSite, which
 * decrypts a DES-CBC table entry, caches it and rebinds itself to return that constant. The static
 * initializer must finish first, because it fills the ciphertext tables and caches that these
 * lookups read. Public methods take their arguments packed in Object arrays, with a long that is
 * XORed with hashKey, and the shared static decoderState array switches the list and expiry checks
 * between two rules.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.LPXPlugin;

import java.lang.invoke.CallSite;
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

public class PluginFilter extends ConfigSection {
    
    /**
     * Decrypted once in the static initializer through call-site slot 0, after both string tables
     * exist.
     */
    private static final String decodedLabel;
    /**
     * Read in the constructor with a decrypted default; isExpired compares both the current time
     * and a decrypted sentinel value against it.
     */
    private final long threshold;
    /**
     * Configured flag returned unchanged by isEnabled, whatever its arguments.
     */
    private final boolean enabled;
    /**
     * Parsed from a configuration message by parseMode, so text that is not a ListMode constant
     * becomes WHITELIST rather than failing construction.
     */
    private final ListMode firstMode;
    /**
     * Searched with List.contains, so a name matches only an equal string.
     */
    private final java.util.List<String> firstList;
    private final ListMode secondMode;
    private final java.util.List<String> secondList;

    /**
     * Shared static switch: null makes the list checks honour their mode and makes isExpired
     * compare the current time; any non-null array selects the other branch. The initializer
     * starts it at null, and isInSecondList can replace it with a one-element array.
     */
    private static int[] decoderState;

    /**
     * Every incoming long key is XORed with this before constants are derived from it, and the
     * initializer XORs it with a constant to form the DES seed.
     */
    private static final long hashKey = 98860909714228L;
    /**
     * Ciphertext strings indexed by decryptString3; each entry is decrypted on first use with the
     * key supplied by the caller.
     */
    private static final String[] stringTable;
    /**
     * Plaintext for each stringTable index, filled on first decryption so later calls skip the
     * cipher.
     */
    private static final String[] stringCache;
    /**
     * Maps a thread id to that thread's Cipher, key factory and IV, so a cipher being initialised
     * by one thread is not shared with another.
     */
    private static final Map stringThreadCache;
    /**
     * Ciphertext longs read by decryptLong; two slots, so its computed index must land on 0 or 1.
     */
    private static final long[] longTable;
    private static final Long[] lcache;
    private static final Map longThreadCache;

    // Decrypts the packed string and long tables with a DES key derived from hashKey.
    static {
        try {
            // Created before anything else runs in the initializer, because the label decryption
            // below ends in decryptString3, which reads this map.
            stringThreadCache = new HashMap<>(13);
            // This seed is both the DES key for the packed tables and the value XORed into the
            // label's key further down.
            long seed = hashKey ^ 0x508752ca7921L;
            // Starting at null selects the mode-honouring branches of the list and expiry checks
            // until something sets the flags.
            setFlags(null);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            // Byte i is the seed's i-th byte counted from the most significant end: shifting left
            // by 8*i and then unsigned right by 56 isolates it, so seed 0x0102030405060708 gives
            // key bytes 1 through 8.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            // An all-zero IV is used here and again for every later table decryption, so each
            // ciphertext must have been produced with the same IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Each chunk is prefixed by a char holding its length; the first chunk of each part has a fixed length.
            String[] decoded = new String[10];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\u0018';
            int position = -1;
            boolean secondPart = false;
            while (true) {
                // Starting at -1 makes the first increment land on index 0; later increments step
                // over the length char that the previous pass just read.
                position++;
                String chunk = packed.substring(position, position + chunkLength);
                // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, which recovers the
                // raw ciphertext; intern makes equal decrypted strings share one instance.
                decoded[count++] = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                // Advancing past the chunk either reaches the end of this part or lands on the
                // char holding the next chunk's length.
                if ((position += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(position);
                    continue;
                }
                // There are exactly two packed parts: after the second one ends the loop stops,
                // and after the first it restarts with a fresh first chunk length of 16 instead of
                // 24.
                if (secondPart) {
                    break;
                }
                secondPart = true;
                packed = "";
                packedLength = "".length();
                chunkLength = '\u0010';
                position = -1;
            }
            stringTable = decoded;
            // Sized like the decoded array, so decryptString3 indexes must fall in 0 to 9.
            stringCache = new String[10];
            // Runs only after stringTable and stringCache are assigned, since the call-site path
            // it triggers reads both.
            decodedLabel = decryptLabel(13447, 0x3b5e3f9c970dd947L ^ seed);

            longThreadCache = new HashMap<>(13);
            // NoPadding fits here because each packed long is exactly one 8-byte DES block.
            Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory longKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] longKeyBytes = new byte[8];
            longKeyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) longKeyBytes[i] = (byte) (seed << i * 8 >>> 56);
            longCipher.init(Cipher.DECRYPT_MODE, longKeyFactory.generateSecret(new DESKeySpec(longKeyBytes)), new IvParameterSpec(new byte[8]));
            long[] values = new long[2];
            int valueCount = 0;
            String packedLongs = "";
            int packedLongsLength = "".length();
            int offset = 0;
            // Reads the packed text as consecutive 8-char blocks, one per long slot, until the
            // text is used up.
            do {
                int start = offset;
                offset += 8;
                byte[] block = packedLongs.substring(start, offset).getBytes("ISO-8859-1");
                int slot = valueCount++;
                long packedValue = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48
                        | (block[2] & 0xffL) << 40 | (block[3] & 0xffL) << 32
                        | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                        | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
                byte[] plain = longCipher.doFinal(new byte[]{});
                // The first eight decrypted bytes form the slot's value in big-endian order.
                values[slot] = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                        | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                        | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
            } while (offset < packedLongsLength);
            longTable = values;
            // Parallel to longTable; decryptLong stores each decrypted value here on first use.
            lcache = new Long[2];
        } catch (Throwable t) {
            // Passes the original throwable on unwrapped; for any non-Error, the JVM then reports
            // it as an ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * Reads the section named by the decrypted root name, then in order the threshold, the enabled
     * flag, the first mode and list, and the second mode and list. The key argument is XORed with
     * hashKey once, and every lookup constant is XORed with that result, so the key must match or
     * the slot indices and DES keys come out different.
     */
    public PluginFilter(PluginSettings2 settings, LPXPlugin plugin, long key) {
        // The super call has to come first, so the XOR with hashKey is written inline here and
        // then repeated on the next line for the remaining lookups.
        super(plugin, rootName(7182, 0x5296c247b2f7fb0fL ^ (hashKey ^ key)), settings);
        key = hashKey ^ key;
        // Three masks derived from the same decoded key are handed to parseMode, getMessage and
        // getMessageList for their own XOR steps.
        long modeKey = key ^ 0xf3b4af8ce99L;
        long messageMask = key ^ 0x41c2644548fL;
        long listMask = key ^ 0x38086f627c69L;
        // Flags are sampled once here, so a change made while the constructor runs does not affect
        // the check below.
        int[] flags = getFlags();

        // getLongOrDefault receives the decrypted setting key and the decrypted default together
        // in one array.
        threshold = getLongOrDefault(new Object[]{thresholdKey(13864, 0x5153035aa6e6512aL ^ key), defaultLong(461, 0x4f737545b0520de6L ^ key)});

        enabled = getFlag(new Object[]{flagKey(13292, 0x1af02243387754ebL ^ key)});

        try {
            // The mode text is fetched as a message and then parsed, so an unknown value is logged
            // and replaced rather than thrown.
            firstMode = parseMode(new Object[]{getMessage(new Object[]{messageMask, messageKey(6054, 0x4a07f9106bdcf0a0L ^ key)}), modeKey});
            firstList = getMessageList(new Object[]{listKey(27101, 0x491e0e3461878edeL ^ key), listMask});

            secondMode = parseMode(new Object[]{getMessage(new Object[]{messageMask, messageKey2(28868, 0x4ced294d0ede97c1L ^ key)}), modeKey});
            secondList = getMessageList(new Object[]{listKey2(25405, 0x461f2a63f10a0433L ^ key), listMask});
            // With flags already set, ErrorReporter state becomes a two-element array;
            // isInSecondList later reads that state when deciding whether to set flags itself.
            if (flags != null) {
                ErrorReporter.setState(new String[2]);
            }
        } catch (IllegalArgumentException e) {
            // unwrapArgument returns its argument, so the same exception propagates.
            throw unwrapArgument(e);
        }
    }

    /**
     * args[0] is the mode text and args[1] a long key that is decoded for the warning strings.
     * Upper-casing lets "blacklist" match BLACKLIST; a null mode string is not caught here and
     * fails in toUpperCase.
     */
    private ListMode parseMode(Object[] args) {
        String modeString = (String) args[0];
        long key = (Long) args[1];
        key = hashKey ^ key;
        try {
            return ListMode.valueOf(modeString.toUpperCase());
        } catch (IllegalArgumentException e) {
            // The warning puts the offending raw text between two decrypted fragments before the
            // method falls back to WHITELIST.
            PluginCore.getLogger().warning(unknownModeWarning(14978, 0x3a4a8a1304ff482fL ^ key) + modeString + unknownModeSuffix(3477, 0x6aca385f078aff3cL ^ key));
            return ListMode.WHITELIST;
        }
    }

    /**
     * args[0] is a key that this method reads but does not use, and args[1] is the name. With
     * flags null, WHITELIST returns contains and any other mode returns its negation: list [A] in
     * BLACKLIST gives false for A and true for B. With flags non-null, plain contains is returned
     * whatever the mode.
     */
    public boolean isInFirstList(Object[] args) {
        long key = (Long) args[0];
        String name = (String) args[1];
        int[] d = getFlags();
        try {
            if (d == null && firstMode == ListMode.WHITELIST) {
                return firstList.contains(name);
            }

            boolean result = firstList.contains(name);
            if (d == null) {
                result = !result;
            }

            return result;
        } catch (IllegalArgumentException e) {
            throw unwrapArgument(e);
        }
    }

    /**
     * The argument order is reversed here: args[0] is the name and args[1] the key. The list
     * result follows the same rules as isInFirstList, with one added step.
     */
    public boolean isInSecondList(Object[] args) {
        String name = (String) args[0];
        long l = (Long) args[1];
        l = hashKey ^ l;
        int[] d = getFlags();
        try {
            if (d == null && secondMode == ListMode.WHITELIST) {
                return secondList.contains(name);
            }

            boolean result = secondList.contains(name);
            if (d == null) {
                result = !result;
            }
            // When the decoded key is positive and ErrorReporter state is set, flags become
            // non-null, which switches this and every later list and expiry check to its other
            // branch; the result already computed is returned unchanged.
            if (l > 0L && ErrorReporter.getState() != null) {
                setFlags(new int[1]);
            }

            return result;
        } catch (IllegalArgumentException e) {
            throw unwrapArgument(e);
        }
    }

    /**
     * args[0] is the current time and args[1] a key used to decrypt the sentinel value. With flags
     * null the result is true exactly when the current time is at or after the threshold: with
     * threshold 1000, time 1000 gives 0, mapped to 1, so true, while 999 gives -1, mapped to 0, so
     * false.
     */
    public boolean isExpired(Object[] args) {
        long currentTime = (Long) args[0];
        long l = (Long) args[1];
        l = hashKey ^ l;
        int[] d = getFlags();
        try {
            long sentinel = expiryTime(22888, 0x7a37c3bf9310e404L ^ l);
            int comparison = threshold < sentinel ? -1 : threshold == sentinel ? 0 : 1;
            if (d == null) {
                // A threshold equal to the stored value never expires.
                if (comparison == 0) {
                    return false;
                }
                comparison = currentTime < threshold ? -1 : currentTime == threshold ? 0 : 1;
                comparison = comparison >= 0 ? 1 : 0;
            }
            // With flags non-null only the threshold-versus-sentinel comparison counts: -1 and 1
            // both have the low bit set, so the result is true whenever the threshold differs from
            // the sentinel, and false when they are equal.
            return (comparison & 1) != 0;
        } catch (IllegalArgumentException e) {
            throw unwrapArgument(e);
        }
    }

    public boolean isEnabled(Object[] args) {
        return this.enabled;
    }

    /**
     * Decodes one-, two- and three-byte sequences into chars. The char array is sized to the byte
     * count as an upper bound, and length counts the chars actually produced.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int length = 0;
        
        for (int i = 0; i < chars.length; i++) {
            int x = bytes[i] & 0xFF;
            // Any byte below 0xC0, continuation bytes included, becomes the char with that value.
            if (x < 0xC0) {
                chars[length++] = (char) x;
            } else if (x < 0xE0) {
                // Two-byte form: the lead's low five bits and the next byte's low six bits
                // combine, so C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                chars[length++] = (char) (((x & 0x1F) << 6)
                    | (bytes[++i] & 0x3F));
            } else if (i < chars.length - 2) {
                chars[length++] = (char) (((x & 0xF) << 12)
                    | ((bytes[++i] & 0x3F) << 6)
                    | (bytes[++i] & 0x3F));
            }
        }
        
        return new String(chars, 0, length);
    }
    
    /**
     * Runs on a call site's first invocation: it decrypts the string for the (index, key) pair,
     * then rebinds the site to a constant that ignores both arguments, so later calls skip
     * decryption and return the same string whatever they pass.
     */
    private static Object bootstrapStringConstant(MethodHandles.Lookup caller, MutableCallSite site, String name, Object[] args) {
        int index = (int) args[0];
        long key = (long) args[1];
        
        String decrypted = decryptString3(index, key);
        
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decrypted), 0, int.class, long.class));
        return decrypted;
    }
    
    /**
     * Returns the cached plaintext for a table slot, decrypting it on the first request with a DES
     * key formed from the eight bytes of key.
     */
    private static String decryptString3(int i, long key) {
        try {
            // The slot comes from i XOR the key's low 15 bits XOR 0x4fdc; for example i = 0x4fdd
            // with low key bits 0 gives slot 1.
            int index = (i ^ (int) (key & 0x7fff)) ^ 0x4fdc;
            if (stringCache[index] == null) {
                Object[] ciphers = null;
                try {
                    // Cipher objects hold state between init and doFinal, so each thread gets its
                    // own triple, looked up by thread id.
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) stringThreadCache.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[] {
                            Cipher.getInstance("DES/CBC/PKCS5Padding"),
                            SecretKeyFactory.getInstance("DES"),
                            new IvParameterSpec(new byte[8])
                        };
                        stringThreadCache.put(threadId, ciphers);
                    }
                } catch (Exception e) { throw new RuntimeException("", e); }
                
                // The key is rebuilt and the cipher re-initialised on every miss, because each
                // slot can come with a different key.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i2 = 1; i2 < 8; i2++) keyBytes[i2] = (byte)(key << i2 * 8 >>> 56);
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(keySpec);
                ((Cipher)ciphers[0]).init(Cipher.DECRYPT_MODE, (SecretKey)secretKey, (IvParameterSpec)ciphers[2]);
                // ISO-8859-1 turns each stored char back into a single ciphertext byte before
                // decryption.
                byte[] result = ((Cipher)ciphers[0]).doFinal(stringTable[index].getBytes("ISO-8859-1"));
                stringCache[index] = decodeModifiedUtf8(result);
            }
            return stringCache[index];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Signature of the call-site factories: they take (Lookup, name, MethodType) and return a
     * CallSite.
     */
    private static MethodType bootstrapSiteType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    /**
     * Signature of the constant producer: (Lookup, MutableCallSite, name, Object[] of call
     * arguments) returning Object.
     */
    private static MethodType stringConstantType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class);
    }
    
    /**
     * Builds a site whose first target gathers all call arguments into an Object array and passes
     * them, after the bound caller, site and name, to the constant producer, which then replaces
     * the target with a fixed value.
     */
    private static CallSite bootstrapStringSite2(MethodHandles.Lookup caller, String name, MethodType callSiteType) {
        MutableCallSite site = new MutableCallSite(callSiteType);
        try {
            java.lang.invoke.MethodHandle target = stringConstantHandle()
                .asCollector(Object[].class, callSiteType.parameterCount());
            target = MethodHandles.insertArguments(target, 0, caller, site, name);
            // explicitCastArguments adapts the Object-returning chain to the call site's exact
            // type, so invokeExact on the site sees (int, long) returning String.
            target = MethodHandles.explicitCastArguments(target, callSiteType);
            site.setTarget(target);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + callSiteType.toString(), e);
        }
        return site;
    }
    
    private static MethodType stringDecryptType() {
        // Every string accessor calls invokeExact with this (int, long) to String type, so its
        // casts and argument types must match it exactly.
        return MethodType.methodType(String.class, int.class, long.class);
    }
    
    private static java.lang.invoke.MethodHandle stringSiteHandle() {
        // Slot 1 caches the string call-site factory handle. A failed lookup is stored as a
        // LinkageError, so every later call rethrows that same error instead of retrying.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PluginFilter.class, "", bootstrapSiteType()), null);
                cached = built;
            } catch (ReflectiveOperationException e) {
                CallSiteLinkage built = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(1, null, e);
                cached = built;
            }
        }
        return (java.lang.invoke.MethodHandle) cached.get();
    }
    
    private static java.lang.invoke.MethodHandle stringConstantHandle() {
        // Slot 14 caches the handle of the string constant producer; it is resolved and cached
        // like slot 1.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(14);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(14, MethodHandles.lookup().findStatic(PluginFilter.class, "", stringConstantType()), null);
                cached = built;
            } catch (ReflectiveOperationException e) {
                CallSiteLinkage built = CallSiteLinkage.keep(14, null, CallSiteLinkage.failure(e));
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(14, null, e);
                cached = built;
            }
        }
        return (java.lang.invoke.MethodHandle) cached.get();
    }
    
    /**
     * Slot 0 holds the label's call site. It is linked once through the slot-1 factory and then
     * invoked with the caller's pair; any failure is passed on unwrapped.
     */
    private static String decryptLabel(int index, long aux) {
        CallSiteLinkage saved = CallSiteLinkage.cells.get(0);
        if (saved == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(0, CallSiteLinkage.site(
                    stringSiteHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringDecryptType()
                ), null);
                saved = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(0, null, e);
                saved = built;
            }
        }
        try {
            // The cast to String is needed for invokeExact to match the site's return type
            // exactly.
            return (String) ((CallSite) saved.get()).getTarget().invokeExact(index, aux);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * A plain static store that is shared by all instances and read by every check, with no
     * synchronization.
     */
    public static void setFlags(int[] magic) {
        decoderState = magic;
    }

    public static int[] getFlags() {
        return decoderState;
    }

    /**
     * Returns the same exception, so callers rethrow it unchanged.
     */
    private static IllegalArgumentException unwrapArgument(IllegalArgumentException i) {
        return i;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    
    /**
     * Long counterpart of decryptString3: slot = mask XOR the low 15 bits of extra XOR 0x24f1,
     * decrypted once through a per-thread NoPadding cipher and cached in lcache.
     */
    private static long decryptLong(int mask, long extra) {
        int index = (mask ^ (int) (extra & 0x7fff)) ^ 0x24f1;
        if (lcache[index] == null) {
            byte[] key = {};
            long block = longTable[index];
            byte[] data = {};
            Object[] ciphers = null;
            try {
                Long threadId = Thread.currentThread().getId();
                ciphers = (Object[]) longThreadCache.get(threadId);
                if (ciphers == null) {
                    ciphers = new Object[] {
                        Cipher.getInstance("DES/CBC/NoPadding"),
                        SecretKeyFactory.getInstance("DES"),
                        new IvParameterSpec(new byte[8])
                    };
                    longThreadCache.put(threadId, ciphers);
                }
            } catch (Exception e) { throw new RuntimeException("", e); }
            
            byte[] result = null;
            try {
                DESKeySpec keySpec = new DESKeySpec(key);
                SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(keySpec);
                Cipher cipher = ((Cipher)ciphers[0]);
                cipher.init(Cipher.DECRYPT_MODE, (SecretKey)secretKey, (IvParameterSpec)ciphers[2]);
                result = cipher.doFinal(data);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            
            long value = 0L;
            long b;
            // The first eight decrypted bytes are folded in big-endian order, each shift making
            // room for the next byte.
            for (int i = 0; i < 8; i++){
                value <<= 8;
                b = result[i] & 0xFF;
                value |= b;
            }
            lcache[index] = value;
        }
        return lcache[index];
    }
    
    /**
     * Long counterpart of bootstrapStringConstant: it decrypts once and then rebinds the site to a
     * constant long that ignores its (int, long) arguments.
     */
    private static long bootstrapLongConstant(MethodHandles.Lookup caller, MutableCallSite site, String name, Object[] args) {
        int index = (int) args[0];
        long key = (long) args[1];
        
        long decrypted = decryptLong(index, key);
        
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(long.class, decrypted), 0, int.class, long.class));
        return decrypted;
    }

    /**
     * Same construction as bootstrapStringSite2, but the chain ends in the long constant producer.
     */
    private static CallSite bootstrapLongSite(MethodHandles.Lookup caller, String name, MethodType callSiteType) {
        MutableCallSite site = new MutableCallSite(callSiteType);
        try {
            java.lang.invoke.MethodHandle target = longConstantHandle()
                .asCollector(Object[].class, callSiteType.parameterCount());
            target = MethodHandles.insertArguments(target, 0, caller, site, name);
            target = MethodHandles.explicitCastArguments(target, callSiteType);
            site.setTarget(target);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + callSiteType.toString(), e);
        }
        return site;
    }
    
    private static java.lang.invoke.MethodHandle longConstantHandle() {
        // Slot 15 caches the handle of the long constant producer.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(15);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(15, MethodHandles.lookup().findStatic(PluginFilter.class, "", longConstantType()), null);
                cached = built;
            } catch (ReflectiveOperationException e) {
                CallSiteLinkage built = CallSiteLinkage.keep(15, null, CallSiteLinkage.failure(e));
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(15, null, e);
                cached = built;
            }
        }
        return (java.lang.invoke.MethodHandle) cached.get();
    }
    
    private static MethodType longConstantType() {
        return MethodType.methodType(long.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class);
    }
    
    private static java.lang.invoke.MethodHandle longSiteHandle() {
        // Slot 5 caches the long call-site factory handle, kept apart from the string factory in
        // slot 1.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(PluginFilter.class, "", bootstrapSiteType()), null);
                cached = built;
            } catch (ReflectiveOperationException e) {
                CallSiteLinkage built = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(e));
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(5, null, e);
                cached = built;
            }
        }
        return (java.lang.invoke.MethodHandle) cached.get();
    }
    
    private static long defaultLong(int i, long key) {
        // Slot 4 holds the call site for the threshold's default value; the cast to long matches
        // its exact return type for invokeExact.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(4, CallSiteLinkage.site(
                    longSiteHandle(),
                    MethodHandles.lookup(),
                    "",
                    longDecryptType()
                ), null);
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(4, null, e);
                cached = built;
            }
        }
        try {
            return (long) ((CallSite) cached.get()).getTarget().invokeExact(i, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * The (int, long) to long type shared by the two long accessors.
     */
    private static MethodType longDecryptType() {
        return MethodType.methodType(long.class, int.class, long.class);
    }
    
    private static String thresholdKey(int i, long key) {
        // Slot 3: the configuration key under which the threshold is read.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(3, CallSiteLinkage.site(
                    stringSiteHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringDecryptType()
                ), null);
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(3, null, e);
                cached = built;
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(i, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    private static String rootName(int i, long key) {
        // Slot 2: the section name passed to the superclass constructor.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(2, CallSiteLinkage.site(
                    stringSiteHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringDecryptType()
                ), null);
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(2, null, e);
                cached = built;
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(i, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    private static String flagKey(int salt, long base) {
        // Slot 6: the configuration key for the enabled flag.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(6, CallSiteLinkage.site(
                    stringSiteHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringDecryptType()
                ), null);
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(6, null, e);
                cached = built;
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(salt, base);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    private static String messageKey(int salt, long base) {
        // Slot 7: the message key holding the first list's mode.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(7);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(7, CallSiteLinkage.site(
                    stringSiteHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringDecryptType()
                ), null);
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(7, null, e);
                cached = built;
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(salt, base);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    private static String listKey(int salt, long base) {
        // Slot 8: the key of the first name list.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(8);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(8, CallSiteLinkage.site(
                    stringSiteHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringDecryptType()
                ), null);
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(8, null, e);
                cached = built;
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(salt, base);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    private static String messageKey2(int salt, long base) {
        // Slot 9: the message key holding the second list's mode.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(9);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(9, CallSiteLinkage.site(
                    stringSiteHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringDecryptType()
                ), null);
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(9, null, e);
                cached = built;
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(salt, base);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    private static String listKey2(int salt, long base) {
        // Slot 10: the key of the second name list.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(10);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(10, CallSiteLinkage.site(
                    stringSiteHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringDecryptType()
                ), null);
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(10, null, e);
                cached = built;
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(salt, base);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }


    /**
     * A write-once holder for either a linked object or the LinkageError raised while linking it,
     * stored per slot so that each link is attempted at most once per published result.
     */
    private final static class CallSiteLinkage {
        /**
         * Sixteen cells for slots 0 to 15, each of which is assigned to exactly one accessor or
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(16);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer publish; returning the stored cell makes racing
         * threads all use that one even if their own attempt was discarded.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a slot that failed to link keeps failing the
         * same way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes a factory with (Lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in args[2]. Errors propagate as
         * they are and anything else is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle factory, Object... args) {
            try {
                Object result = factory.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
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
         * Requires a factory whose first parameter is a Lookup and which takes at least two
         * parameters; its result goes through an identity handle of the class in args[2], which
         * checks it against that type.
         */
        static Object constant(java.lang.invoke.MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError: the cause itself if it
         * already is one, otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError by
         * type, and IncompatibleClassChangeError for anything else.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, or the reflective
            // exception itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static long expiryTime(int i, long key) {
        // Slot 13: the sentinel long that isExpired compares with the threshold.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(13);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(13, CallSiteLinkage.site(
                    longSiteHandle(),
                    MethodHandles.lookup(),
                    "",
                    longDecryptType()
                ), null);
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(13, null, e);
                cached = built;
            }
        }
        try {
            return (long) ((CallSite) cached.get()).getTarget().invokeExact(i, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String unknownModeWarning(int i, long key) {
        // Slot 11: the text placed before an unrecognised mode value in the warning.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(11);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(11, CallSiteLinkage.site(
                    stringSiteHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringDecryptType()
                ), null);
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(11, null, e);
                cached = built;
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(i, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String unknownModeSuffix(int i, long key) {
        // Slot 12: the text placed after an unrecognised mode value in the warning.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(12);
        if (cached == null) {
            try {
                CallSiteLinkage built = CallSiteLinkage.keep(12, CallSiteLinkage.site(
                    stringSiteHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringDecryptType()
                ), null);
                cached = built;
            } catch (LinkageError e) {
                CallSiteLinkage built = CallSiteLinkage.keep(12, null, e);
                cached = built;
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(i, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

}
