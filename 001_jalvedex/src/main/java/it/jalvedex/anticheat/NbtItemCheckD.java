/*
 * Checks item NBT decoded from a player's packets against per-substring occurrence limits taken
 * from the plugin configuration. loadOptions reads a boolean switch and a list of limit entries
 * into tagLimits, so it has to have run before checkTags iterates that map. performCheck unpacks
 * its argument array, derives a key and hands the event to checkTags. checkTags walks a string
 * list inside the NBT compound and counts each configured substring in every string; the first
 * count above its limit can blank the string, reports a violation and returns DENY. Every config
 * path, list name and flag label is fetched through cached call sites that decrypt entries of a
 * DES table built when the class loads.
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
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang.StringUtils;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Each instance holds its own options, loaded per check object. The string tables, the cipher
 * cache and the call-site slots are static and shared by every instance and thread.
 */
public class NbtItemCheckD extends AbstractCheck<NBTDecodeEvent> {

    /**
     * When true, a string whose count exceeds a limit is overwritten with an empty value before
     * the violation is reported; DENY is returned either way.
     */
    private boolean denyOnExceed;
    /**
     * Maps a substring to the highest number of occurrences one list string may contain. The map
     * is rebuilt on every loadOptions call, and a key that appears twice in the config keeps the
     * later value.
     */
    private Map<String, Integer> tagLimits;

    /**
     * Base value XORed with per-call constants to form the keys handed to the stringSite methods
     * and to decryptString; it is set once in the static initializer.
     */
    private static final long decryptKey;
    /**
     * Ten-entry table produced by the static initializer's first decryption pass. decryptString
     * decrypts one entry again, using the key supplied by its caller.
     */
    private static final String[] encryptedStrings;
    /**
     * Parallel to encryptedStrings: slot n is filled by the first decryptString call for index n
     * and is returned unchanged afterwards.
     */
    private static final String[] decryptedCache;
    /**
     * Maps a thread id to its own Cipher, SecretKeyFactory and IvParameterSpec, so each thread
     * reuses cipher objects instead of sharing one stateful Cipher with other threads.
     */
    private static final Map threadCipherCache;

    public NbtItemCheckD(ProtocolPlayer player, CheckOptions checkOptions) {
        super(player, checkOptions);
    }

    @Override
    public void loadOptions() {
        // Both values come from decryptKey. key feeds the string lookups, and pathKey goes into
        // slot 0 of each buildPath argument array, with the decrypted path text in slot 1.
        long key = decryptKey ^ 0x7f13ef29c717L;
        long pathKey = key ^ 0x12b60861d41cL;
        FileConfiguration config = this.getConfig(new Object[0]);
        String denyPath = stringSite0(10605, 0x13f7b7487bd107ceL ^ key);
        Object[] denyParts = new Object[2];
        denyParts[1] = denyPath;
        denyParts[0] = pathKey;
        // FileConfiguration.getBoolean yields false when the path is missing, so an absent setting
        // leaves strings uncleared.
        this.denyOnExceed = config.getBoolean(buildPath(denyParts));
        // A fresh map on each call means limits removed from the config disappear on reload
        // instead of lingering.
        this.tagLimits = new HashMap<>();
        PacketWrapper[] wrappers = PacketWrappers.getWrappers();
        FileConfiguration limitsConfig = this.getConfig(new Object[0]);
        String limitsPath = stringSite1(15740, 0x486f3eb4b54613d5L ^ key);
        Object[] limitsParts = new Object[2];
        limitsParts[1] = limitsPath;
        limitsParts[0] = pathKey;
        // flowGuard is a snapshot of the wrapper array. If it is null, the first entry breaks out
        // of the loop and no limits are parsed at all.
        PacketWrapper[] flowGuard = wrappers;
        // For each entry, fewer than two parts logs a warning and skips the entry. Otherwise
        // parts[0] becomes the key and parts[1], parsed as an int, becomes its limit; a bad number
        // logs a severe message and drops only that entry.
        for (String entry : limitsConfig.getStringList(buildPath(limitsParts))) {
            String[] parts = entry.split("");
            final int length = parts.length;
            entryDone: {
                parse: {
                    NumberFormatException failure;
                    try {
                        if (flowGuard == null) {
                            break entryDone;
                        }
                        try {
                            if (length < 2) {
                                ((ProtocolPlayerImpl) this.player).getLpx(new Object[0]).getLogger().warning(() -> {
                                    long warningKey = decryptKey ^ 0x7629da620f35L;
                                    return entry + stringSite2(29910, 0x7720c3c336fe1250L ^ warningKey);
                                });
                                if (flowGuard != null) {
                                    continue;
                                }
                            }
                            // Leaving the parse block lands on the put below. The warning branch
                            // continues to the next entry instead.
                            break parse;
                        } catch (NumberFormatException e) {
                            failure = e;
                        }
                    } catch (NumberFormatException e) {
                        try {
                            throw unwrapException(e);
                        } catch (NumberFormatException rethrown) {
                            failure = rethrown;
                        }
                    }
                    // Any NumberFormatException caught above passes through unwrapException
                    // unchanged and propagates out of loadOptions.
                    throw unwrapException(failure);
                }
                try {
                    // Limits are compared with a strict greater-than, so a limit of 0 flags any
                    // string that contains the key even once. A negative limit, such as -1, flags
                    // every string, since a count of 0 already exceeds it.
                    this.tagLimits.put(parts[0], Integer.parseInt(parts[1]));
                } catch (NumberFormatException e) {
                    ((ProtocolPlayerImpl) this.player).getLpx(new Object[0]).getLogger().severe(stringSite3(28309, 0x5d013775cf8d4030L ^ key));
                }
            }
            if (flowGuard == null) {
                break;
            }
        }
        try {
            // When PacketWrapper.TY() returns null, a new two-slot wrapper array is installed
            // through PacketWrappers.setWrappers after the options are read.
            if (PacketWrapper.TY() == null) {
                PacketWrappers.setWrappers(new PacketWrapper[2]);
            }
            return;
        } catch (NumberFormatException e) {
            throw unwrapException(e);
        }
    }

    @Override
    public boolean isPreVia() {
        return true;
    }

    @Override
    public CheckResult performCheck(final Object[] parameters) {
        // Expected layout is [player, Long key, event]. A wrong type throws ClassCastException,
        // and a null key throws NullPointerException on unboxing.
        final ProtocolPlayer protocolPlayer = (ProtocolPlayer) parameters[0];
        final long key = (Long) parameters[1];
        final Object rawEvent = parameters[2];
        // The derived key is XORed again with decryptKey inside checkTags, so both XORs together
        // determine the key used there.
        final long checkKey = key ^ 0x6a9316e4aa4dL;
        final NBTDecodeEvent event = (NBTDecodeEvent) rawEvent;
        Object[] arguments = new Object[3];
        arguments[2] = event;
        arguments[1] = checkKey;
        arguments[0] = protocolPlayer;
        return this.checkTags(arguments);
    }

    /**
     * Takes [player, key, event] and returns ALLOW unless some string in the compound's string
     * list contains a configured substring more times than its limit allows. In that case it may
     * clear the string, report a violation and return DENY at the first offending pair.
     */
    public CheckResult checkTags(final Object[] parameters) {
        final ProtocolPlayer player = (ProtocolPlayer) parameters[0];
        long key = (Long) parameters[1];
        final NBTDecodeEvent event = (NBTDecodeEvent) parameters[2];
        // Several branches below depend on the sign of this key. With key >= 0 the plain path
        // runs: every string is tested, and reaching the end of the list returns ALLOW.
        key = decryptKey ^ key;
        // vlKey goes into slot 0 of the array passed to handleViolation.
        final long vlKey = key ^ 0x224ab03e0c20L;
        final PacketWrapper[] wrappers = PacketWrappers.getWrappers();
        NBT nbt;
        // Decoded NBT that is not a compound returns ALLOW at once; for a compound the NBT is read
        // again from the event. With a null wrapper array the instanceof test is skipped and the
        // cast below assumes a compound.
        resolved: {
            compound: {
                NumberFormatException failure;
                try {
                    nbt = event.getNbt();
                    if (wrappers == null) {
                        break resolved;
                    }
                    if (nbt instanceof NBTCompound) {
                        break compound;
                    }
                } catch (NumberFormatException e) {
                    try {
                        throw unwrapException(e);
                    } catch (NumberFormatException rethrown) {
                        failure = rethrown;
                        throw unwrapException(failure);
                    }
                }
                try {
                    return CheckResult.ALLOW;
                } catch (NumberFormatException e) {
                    failure = e;
                }
                throw unwrapException(failure);
            }
            nbt = event.getNbt();
        }
        // The list is looked up under a decrypted tag name. A null result, meaning there is no
        // usable string list, ends the check with ALLOW.
        final NBTList<NBTString> tagList = ((NBTCompound) nbt).getStringListTagOrNull(stringSite4(5666, 0x22c703317904f1b9L ^ key));
        try {
            if (tagList == null) {
                return CheckResult.ALLOW;
            }
        } catch (NumberFormatException e) {
            throw unwrapException(e);
        }
        // index names the string under test. current and size serve both as the loop bound pair
        // (index, list size) and later as the count/limit pair.
        int index = 0;
        nextTag: while (true) {
            int current = index;
            int size = tagList.size();
            compare: while (true) {
                int done;
                // done becomes 1 once index has passed the last string. An empty list therefore
                // returns ALLOW on the first pass.
                if (current < size) {
                    done = 0;
                } else {
                    done = 1;
                }
                tag: while (true) {
                    if (done != 0) {
                        // With a negative key the end-of-list case does not return; done is reset
                        // and the same tag logic runs again.
                        if (key >= 0L) {
                            return CheckResult.ALLOW;
                        }
                        done = 0;
                        continue;
                    }
                    // Each string's value is tested against every configured limit. Iteration
                    // follows HashMap order, so when several limits are exceeded, which one gets
                    // reported depends on that order.
                    final NBTString nbtString = tagList.getTag(index);
                    final String value = nbtString.getValue();
                    final Iterator iterator = this.tagLimits.entrySet().iterator();
                    while (true) {
                        Object next = null;
                        int exhausted;
                        if (iterator.hasNext()) {
                            next = iterator.next();
                            exhausted = 0;
                        } else {
                            exhausted = 1;
                        }
                        while (true) {
                            if (exhausted != 0) {
                                // All limits passed for this string, so the next index is tried. A
                                // null wrapper array sets done instead, which with key >= 0 leads
                                // to ALLOW.
                                index++;
                                next = wrappers;
                                if (key >= 0L) {
                                    if (next == null) {
                                        done = 1;
                                        continue tag;
                                    }
                                    continue nextTag;
                                }
                                exhausted = 0;
                                continue;
                            }
                            final Map.Entry<String, Integer> limit = (Map.Entry) next;
                            // StringUtils.countMatches counts non-overlapping occurrences. For
                            // example, value "aaaa" with key "aa" counts 2, not 3.
                            final int matches = StringUtils.countMatches(value, limit.getKey());
                            NumberFormatException failure;
                            NumberFormatException rethrown;
                            failed: {
                                PacketWrapper[] guard;
                                decided: {
                                    guarded: {
                                        try {
                                            // From here current holds the count, and once set,
                                            // size holds the limit for this entry.
                                            current = matches;
                                            guard = wrappers;
                                            // A negative key skips the limit comparison and goes
                                            // straight to reporting, with current still holding
                                            // the count, so any non-zero count clears the string.
                                            if (key < 0L) {
                                                break decided;
                                            }
                                            if (guard == null) {
                                                break guarded;
                                            }
                                            size = limit.getValue().intValue();
                                            if (wrappers == null || key < 0L) {
                                                continue compare;
                                            }
                                        } catch (NumberFormatException e) {
                                            throw unwrapException(e);
                                        }
                                        try {
                                            // Example: limit 2 and value "xYxYxY" with key "xY"
                                            // gives count 3, and 3 > 2 takes this branch. Exactly
                                            // 2 occurrences would pass.
                                            if (current > size) {
                                                // current is reused as the clear flag: 1 clears the
                                                // string below, 0 reports only.
                                                current = this.denyOnExceed ? 1 : 0;
                                                break guarded;
                                            }
                                        } catch (NumberFormatException e) {
                                            throw unwrapException(e);
                                        }
                                        if (wrappers == null) {
                                            exhausted = 1;
                                            continue;
                                        }
                                        // This break leaves only the innermost loop, returning to
                                        // the limit iterator for the next entry.
                                        break;
                                    }
                                    try {
                                        guard = wrappers;
                                    } catch (NumberFormatException e) {
                                        failure = e;
                                        break failed;
                                    }
                                }
                                reported: {
                                    cleared: {
                                        try {
                                            // With a null wrapper array neither clearing nor
                                            // reporting happens, but the result is still DENY.
                                            if (guard == null) {
                                                break reported;
                                            }
                                            if (current == 0) {
                                                break cleared;
                                            }
                                        } catch (NumberFormatException e) {
                                            failure = e;
                                            break failed;
                                        }
                                        try {
                                            // The value is replaced on the NBTString object taken
                                            // from the list, so the list keeps its size and
                                            // position but holds empty text.
                                            nbtString.setValue("");
                                        } catch (NumberFormatException e) {
                                            rethrown = e;
                                            throw unwrapException(rethrown);
                                        }
                                    }
                                    // Five flag fields, in order: list size, index of the
                                    // offending string, byte length of its value in the platform
                                    // default charset, the matched key and its count.
                                    FlagInfo[] infos = {FlagInfo.of(stringSite5(25134, 0x678bba1654cd05b0L ^ key), tagList.size()),
                                            FlagInfo.of(stringSite6(10167, 0x2e2c8d787358c02bL ^ key), index),
                                            FlagInfo.of(stringSite7(15498, 0x55fdcc957a83db10L ^ key), value.getBytes().length),
                                            FlagInfo.of(stringSite8(32264, 0x67f89d6819f0999cL ^ key), limit.getKey()),
                                            FlagInfo.of(stringSite9(613, 0x3d95f356338de5f8L ^ key), matches)};
                                    // handleViolation receives [vlKey, event, flag array] in that
                                    // order.
                                    Object[] violation = new Object[3];
                                    violation[2] = infos;
                                    violation[1] = event;
                                    violation[0] = vlKey;
                                    this.handleViolation(violation);
                                }
                                return CheckResult.DENY;
                            }
                            try {
                                // The failure path rethrows the caught NumberFormatException
                                // unchanged.
                                throw unwrapException(failure);
                            } catch (NumberFormatException e) {
                                rethrown = e;
                            }
                            throw unwrapException(rethrown);
                        }
                    }
                }
            }
        }
    }
    
    // Decrypts the packed string table once when the class is loaded
    static {
        try {
            // decryptKey must be assigned first, because the DES key bits for the table are
            // derived from it right below.
            decryptKey = 11366695036911L;
            threadCipherCache = new HashMap<>(13);
            long keyBits = decryptKey ^ 0x381b3d10bd03L;
            Cipher instance;
            // The same Cipher object decrypts every chunk of both packed texts. doFinal leaves it
            // ready for the next chunk under the same key and IV.
            Cipher cipher = instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The long is split big-endian into eight key bytes. For example, 0x0102030405060708L
            // gives bytes 01, 02 and so on up to 08.
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decrypted = new String[10];
            int count = 0;
            // Chunk format: the first chunk of a text has a fixed length, and after each chunk one
            // char gives the length of the next. offset starts at -1 so the first increment lands
            // on 0.
            String packed = "";
            int length = ""
                    .length();
            char chunkLength = '\u0010';
            int offset = -1;
            outer: while (true) {
                offset++;
                String chunk = packed.substring(offset, offset + chunkLength);
                int state = -1;
                while (true) {
                    // ISO-8859-1 maps each char 0 to 255 to exactly one byte, so every chunk
                    // converts back to its raw ciphertext. Each plaintext is decoded and interned.
                    String value = decodeModifiedUtf8(instance.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // state -1 handles chunks of the first packed text and state 0 those of the
                    // second. Both store the result in the next slot of decrypted.
                    switch (state) {
                        case 0:
                            decrypted[count++] = value;
                            if ((offset += chunkLength) < length) {
                                chunkLength = packed.charAt(offset);
                                break;
                            }
                            // Once the second text is used up, its results become encryptedStrings
                            // and an empty ten-slot cache is made.
                            encryptedStrings = decrypted;
                            decryptedCache = new String[10];
                            break outer;
                        default:
                            decrypted[count++] = value;
                            if ((offset += chunkLength) < length) {
                                chunkLength = packed.charAt(offset);
                                continue outer;
                            }
                            // The first text is used up, so the second is loaded. Its first chunk
                            // length is 32, the value of ' '.
                            packed = "";
                            length = ""
                                    .length();
                            chunkLength = ' ';
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = packed.substring(offset, offset + chunkLength);
                    state = 0;
                }
            }
        } catch (Throwable t) {
            // Any failure, including a bad padding or an unknown algorithm, is rethrown as is; the
            // JVM then wraps a non-Error in ExceptionInInitializerError.
            throw rethrow(t);
        }
    }
    
    /**
     * Returns its argument unchanged. Callers throw the result, so the original exception and its
     * stack trace propagate.
     */
    private static NumberFormatException unwrapException(final NumberFormatException first) {
        return first;
    }
    
    /**
     * Decodes one-, two- and three-byte sequences in the style of modified UTF-8. The char array
     * is sized to the byte count because no sequence yields more chars than bytes.
     */
    private static String decodeModifiedUtf8( byte[] b) {
        int count = 0;
        int length;
        char[] chars = new char[length = b.length];
        for (int i = 0; i < length; ++i) {
            final int j;
            // Bytes below 0xC0 are copied directly as chars, including stray 0x80 to 0xBF bytes.
            if ((j = (0xFF & b[i])) < 192) {
                chars[count++] = (char)j;
            }
            else if (j < 224) {
                // Two-byte form: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                chars[count++] = (char)((char)(j & 0x1F) << 6 | (char)(b[++i] & 0x3F));
            }
            else if (i < length - 2) {
                // Three-byte form, used only when two more bytes follow. E2 82 AC gives 0x2000 |
                // 0x80 | 0x2C = 0x20AC. A lead byte without room for two more bytes is dropped.
                chars[count++] = (char)((char)(j & 0xF) << 12 | (char)((b[++i] & 0x3F) << 6) | (char)(b[++i] & 0x3F));
            }
        }
        return new String(chars, 0, count);

    }
    
    // Lazily decrypts a string of the table by index and caches it
    @SuppressWarnings("deprecation")
    private static String decryptString(final int encIndex, final long key) {
        try {
            // The slot index is encIndex XORed with the low 15 bits of key and a constant.
            // Example: encIndex 5 with (key & 0x7FFF) ^ 0xE59 equal to 5 selects slot 0.
            final int n = encIndex ^ ((int)(key & 0x7FFFL) ^ 0xE59);
            // Only the first request for a slot decrypts; the key of later calls for that slot is
            // not used.
            if (decryptedCache[n] == null) {
                Object[] cipherData;
                try {
                    final Long threadId;
                    // Thread.getId is deprecated, hence the suppression. The cache holds one
                    // cipher set per thread.
                    cipherData = (Object[]) threadCipherCache.get(threadId = Thread.currentThread().getId());
                    if (cipherData == null) {
                        cipherData = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        threadCipherCache.put(threadId, cipherData);
                    }
                }
                catch (Exception e) {
                    // A missing algorithm surfaces as a RuntimeException wrapping the cause.
                    throw new RuntimeException("", e);
                }
                // The caller's long becomes the DES key with the same big-endian byte split as in
                // the static initializer.
                long keyBits=key;
                byte[] keyBytes=new byte[8];
                keyBytes[0]=(byte)(keyBits >>> 56);
                for (int i=1;i<8;i++) {
                    keyBytes[i]=(byte)(keyBits << i*8 >>> 56);
                }
                DESKeySpec desKeySpec=new DESKeySpec(keyBytes);
                final SecretKey secret = ((SecretKeyFactory)cipherData[1]).generateSecret(desKeySpec);
                ((Cipher)cipherData[0]).init(2, secret, (IvParameterSpec)cipherData[2]);
                byte[] encBytes= encryptedStrings[n].getBytes("ISO-8859-1");
                decryptedCache[n] = decodeModifiedUtf8(((Cipher)cipherData[0]).doFinal(encBytes));
            }
            return decryptedCache[n];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * First-call target of a string call site: decrypts from the packed [index, key] arguments,
     * then rebinds the site to a constant. Later invocations return the same String and ignore
     * their int and long arguments.
     */
    private static Object bootstrapString( MethodHandles.Lookup caller, MutableCallSite stringCallSite, String name, Object[] parameters) {
        final String value = decryptString((int)parameters[0], (long)parameters[1]);
        stringCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant((Class)String.class, (Object)value), 0, new Class[] { Integer.TYPE, Long.TYPE }));
        return value;
    }
    
    private static CallSite bootstrapCallSite( MethodHandles.Lookup caller, String name, MethodType stringType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(stringType);
        try {
            // The initial target binds caller, site and name in front, collects the two call
            // arguments into an Object[], and casts the Object result back to String so the handle
            // matches the site type exactly.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapStringHandle().asCollector((Class)Object[].class, stringType.parameterCount()), 0, new Object[] { caller, mutableCallSite, name }), stringType));
            return mutableCallSite;
        }
        catch (Exception ex) {
            // Any failure while building the handle is reported as a RuntimeException that
            // includes the name and type.
            throw new RuntimeException("" + "" + name + "" + stringType.toString(), ex);
        }
    }
    
    /**
     * Throws t unchecked through generic erasure and never returns. The return type only lets
     * callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    /**
     * Uses slot 0 of CallSiteLinkage.cells. The first call links the site through
     * bootstrapCallSiteHandle; a LinkageError from that is stored, so every later call rethrows
     * the same error.
     */
    private static String stringSite0(int n, long n2) {
        CallSiteLinkage stringSiteLinkage = CallSiteLinkage.cells.get(0);
        if (stringSiteLinkage == null)
            try {
                stringSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(NbtItemCheckD.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", NbtItemCheckD.decryptStringType()), null);
            }
            catch (LinkageError error) {
                stringSiteLinkage = CallSiteLinkage.keep(0, null, error);
            }
        try {
            // invokeExact needs the exact type String(int, long), which the String cast and the
            // primitive arguments provide here.
            return (String) ((CallSite) stringSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Slot 1 caches the handle for the call-site bootstrap. A failed lookup is stored as a
     * LinkageError and rethrown by get on each call.
     */
    private static MethodHandle bootstrapCallSiteHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null)
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(NbtItemCheckD.class, "", NbtItemCheckD.bootstrapCallSiteType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, error);
            }
        return (MethodHandle) callSiteLinkage.get();
    }
    
    /**
     * Type of a bootstrap that takes a Lookup, a name and a MethodType and returns a CallSite.
     */
    private static MethodType bootstrapCallSiteType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    /**
     * Type of every string site, String(int, long). site checks the returned target against it.
     */
    private static MethodType decryptStringType() {
        return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
    }
    
    /**
     * Same linking as stringSite0, using slot 2.
     */
    private static String stringSite1(int n, long n2) {
        CallSiteLinkage stringSiteLinkage = CallSiteLinkage.cells.get(2);
        if (stringSiteLinkage == null)
            try {
                stringSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(NbtItemCheckD.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", NbtItemCheckD.decryptStringType()), null);
            }
            catch (LinkageError error) {
                stringSiteLinkage = CallSiteLinkage.keep(2, null, error);
            }
        try {
            return (String) ((CallSite) stringSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Same linking as stringSite0, using slot 3.
     */
    private static String stringSite2(int n, long n2) {
        CallSiteLinkage stringSiteLinkage = CallSiteLinkage.cells.get(3);
        if (stringSiteLinkage == null)
            try {
                stringSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(NbtItemCheckD.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", NbtItemCheckD.decryptStringType()), null);
            }
            catch (LinkageError error) {
                stringSiteLinkage = CallSiteLinkage.keep(3, null, error);
            }
        try {
            return (String) ((CallSite) stringSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Same linking as stringSite0, using slot 4.
     */
    private static String stringSite3(int n, long n2) {
        CallSiteLinkage stringSiteLinkage = CallSiteLinkage.cells.get(4);
        if (stringSiteLinkage == null)
            try {
                stringSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(NbtItemCheckD.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", NbtItemCheckD.decryptStringType()), null);
            }
            catch (LinkageError error) {
                stringSiteLinkage = CallSiteLinkage.keep(4, null, error);
            }
        try {
            return (String) ((CallSite) stringSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Same linking as stringSite0, using slot 5.
     */
    private static String stringSite4(int n, long n2) {
        CallSiteLinkage stringSiteLinkage = CallSiteLinkage.cells.get(5);
        if (stringSiteLinkage == null)
            try {
                stringSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(NbtItemCheckD.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", NbtItemCheckD.decryptStringType()), null);
            }
            catch (LinkageError error) {
                stringSiteLinkage = CallSiteLinkage.keep(5, null, error);
            }
        try {
            return (String) ((CallSite) stringSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Same linking as stringSite0, using slot 6.
     */
    private static String stringSite5(int n, long n2) {
        CallSiteLinkage stringSiteLinkage = CallSiteLinkage.cells.get(6);
        if (stringSiteLinkage == null)
            try {
                stringSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(NbtItemCheckD.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", NbtItemCheckD.decryptStringType()), null);
            }
            catch (LinkageError error) {
                stringSiteLinkage = CallSiteLinkage.keep(6, null, error);
            }
        try {
            return (String) ((CallSite) stringSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Same linking as stringSite0, using slot 7.
     */
    private static String stringSite6(int n, long n2) {
        CallSiteLinkage stringSiteLinkage = CallSiteLinkage.cells.get(7);
        if (stringSiteLinkage == null)
            try {
                stringSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(NbtItemCheckD.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", NbtItemCheckD.decryptStringType()), null);
            }
            catch (LinkageError error) {
                stringSiteLinkage = CallSiteLinkage.keep(7, null, error);
            }
        try {
            return (String) ((CallSite) stringSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Same linking as stringSite0, using slot 8.
     */
    private static String stringSite7(int n, long n2) {
        CallSiteLinkage stringSiteLinkage = CallSiteLinkage.cells.get(8);
        if (stringSiteLinkage == null)
            try {
                stringSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(NbtItemCheckD.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", NbtItemCheckD.decryptStringType()), null);
            }
            catch (LinkageError error) {
                stringSiteLinkage = CallSiteLinkage.keep(8, null, error);
            }
        try {
            return (String) ((CallSite) stringSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Same linking as stringSite0, using slot 9.
     */
    private static String stringSite8(int n, long n2) {
        CallSiteLinkage stringSiteLinkage = CallSiteLinkage.cells.get(9);
        if (stringSiteLinkage == null)
            try {
                stringSiteLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(NbtItemCheckD.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", NbtItemCheckD.decryptStringType()), null);
            }
            catch (LinkageError error) {
                stringSiteLinkage = CallSiteLinkage.keep(9, null, error);
            }
        try {
            return (String) ((CallSite) stringSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Same linking as stringSite0, using slot 10.
     */
    private static String stringSite9(int n, long n2) {
        CallSiteLinkage stringSiteLinkage = CallSiteLinkage.cells.get(10);
        if (stringSiteLinkage == null)
            try {
                stringSiteLinkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(NbtItemCheckD.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", NbtItemCheckD.decryptStringType()), null);
            }
            catch (LinkageError error) {
                stringSiteLinkage = CallSiteLinkage.keep(10, null, error);
            }
        try {
            return (String) ((CallSite) stringSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Slot 11 caches the handle to bootstrapString, which the initial target of every string site
     * calls.
     */
    private static MethodHandle bootstrapStringHandle() {
        CallSiteLinkage stringHandleLinkage = CallSiteLinkage.cells.get(11);
        if (stringHandleLinkage == null)
            try {
                stringHandleLinkage = CallSiteLinkage.keep(11, MethodHandles.lookup().findStatic(NbtItemCheckD.class, "", NbtItemCheckD.bootstrapStringType()), null);
            }
            catch (ReflectiveOperationException ex) {
                stringHandleLinkage = CallSiteLinkage.keep(11, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError error) {
                stringHandleLinkage = CallSiteLinkage.keep(11, null, error);
            }
        return (MethodHandle) stringHandleLinkage.get();
    }
    
    /**
     * Matches bootstrapString: a Lookup, a MutableCallSite, a String and an Object[] in, Object
     * out.
     */
    private static MethodType bootstrapStringType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    /**
     * Holds the outcome of one linking attempt, either a value or a LinkageError, so linking runs
     * at most once per slot from the point of view of readers.
     */
    private static final class CallSiteLinkage {

        /**
         * Twelve slots: 0 and 2 to 10 for the string sites, 1 for the call-site bootstrap handle,
         * 11 for the string bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first record stored for a slot. Threads racing to link all
         * read back that same winner, so they agree on one value or error.
         */
        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        /**
         * A stored error is thrown again on every call instead of retrying the link.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals args[2]. Errors
         * pass through, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object raw = bootstrap.invokeWithArguments(args);
                if (!(raw instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)raw).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return raw;
            } catch (Error e) { throw e; } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters and a Lookup first, then casts its
         * result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective failure into the matching LinkageError: a LinkageError cause is
         * returned as is, known exception types map to their Error counterparts, and anything else
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Unchecked rethrow of a target's throwable, keeping its original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
