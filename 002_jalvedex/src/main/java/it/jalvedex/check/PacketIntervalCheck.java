/*
 * Rate-limits a player's plugin-message packets, denying them and calling checkPunish when they
 * arrive too often. loadOptions reads an interval limit and counter settings from config, and must
 * run before evaluate, which uses both. performCheck reorders its arguments and forwards to
 * evaluate. evaluate filters the channel against a decrypted channel name and CheckLoader.NAMES,
 * feeds listed channels to an IntervalCounter, then compares the time since the previous message
 * with the limit. Config keys and flag names are DES-encrypted table entries, each fetched through
 * a LinkageCache-backed call site that retargets itself to a constant after its first decryption.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.IntervalCounter;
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

public class PacketIntervalCheck extends BaseCheck<PluginMessage> {

    /**
     * Time of the previous message from MathUtil.currentTime; evaluate overwrites it on every
     * message reaching the interval step, including ones it then denies.
     */
    private long lastTime;
    /**
     * Minimum gap read from config by loadOptions; a gap strictly below it is flagged, so a gap
     * equal to it passes.
     */
    private int limit;

    /**
     * Created only in loadOptions, so evaluate on a listed channel before that can throw
     * NullPointerException.
     */
    private IntervalCounter counter;

    /**
     * Base value that the static block, the constructor and evaluate each XOR with other constants
     * to derive their keys.
     */
    private static final long KEY;
    /**
     * Five encrypted entries built by the static block and indexed by decrypt.
     */
    private static final String[] strings;
    /**
     * Decrypted form of each strings entry, filled lazily by decrypt at the same index.
     */
    private static final String[] cache;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so decrypt reuses
     * them instead of creating them for every string.
     */
    private static final Map threadLocals;

    // Decrypts the string table with a DES key derived from KEY.
    static {
        try {
            KEY = 115638972994343L;
            threadLocals = new HashMap<>(13);
            // Key for the table itself; decrypt instead takes its key from the caller's long.
            long key2 = KEY ^ 0x49dea84f000fL;
            Cipher cipher2 = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits key2 into big-endian bytes: shifting left by i*8 then unsigned right by 56
            // isolates byte i, so 0x0102030405060708 yields 01, 02, ... 08.
            keyBytes[0] = (byte) (key2 >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key2 << i * 8 >>> 56);
            }
            cipher2.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Holds the decrypted entries in the order they are read.
            String[] array = new String[5];
            int count = 0;
            String static5 = "";
            int length = "".length();
            char c2 = '\u0010';
            int k2 = -1;
            boolean secondBlock = false;
            // each chunk after the first is prefixed by its length
            while (true) {
                // Moves k2 past the length char, or from -1 to 0 at the start, so the chunk spans
                // the c2 chars after it.
                k2++;
                String chunk = static5.substring(k2, k2 + c2);
                // ISO-8859-1 maps each char 0–255 to one byte, so the chunk's bytes are recovered
                // exactly before decryption; interning lets equal strings share one instance.
                array[count++] = decode(cipher2.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                // While the position after the chunk is inside the block, the char there gives the
                // next chunk length.
                if ((k2 += c2) < length) {
                    c2 = static5.charAt(k2);
                    continue;
                }
                // Two blocks are read in turn; after the second ends the loop stops.
                if (secondBlock) {
                    break;
                }
                secondBlock = true;
                static5 = "";
                length = "".length();
                c2 = '\u0010';
                k2 = -1;
            }
            strings = array;
            // Same size as strings, since decrypt uses one index for both.
            cache = new String[5];
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Passes the base class a value derived from KEY by XOR with two constants.
     */
    public PacketIntervalCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options, KEY ^ 0x6bd0e4e46be4L ^ 0x45c858d04d76L);
    }

    @Override
    public void loadOptions(final long chk) {
        // packed is split into two ints for IntervalCounter: the top 32 bits and the bottom 32, so
        // 0x0000000500000003 gives 5 and 3.
        final long packed = chk ^ 0x4344a7d50bcfL;
        final int highBits = (int) (packed >>> 32);
        // Shifting left then unsigned right by 32 zeroes the upper half before the int cast.
        final int lowBits = (int) (packed << 32 >>> 32);
        // pathKey is the first path element for both config lookups below.
        final long pathKey = chk ^ 0x62caf2832f51L;
        final String label = CheckUtil.getLabel();
        FileConfiguration config = getConfig(new Object[0]);
        // The key name comes from limitKey; chk is XORed into its second argument, so the table
        // index decrypt picks depends on the caller's chk.
        limit = config.getInt(path(new Object[]{pathKey, limitKey(16307, 0x274d72cedc7e51abL ^ chk)}));
        try {
            FileConfiguration config2 = getConfig(new Object[0]);
            String maxKey = getCheckLabel(27324, 0x12ad229c620684a3L ^ chk);
            // The third constructor argument is another int from the same config section, under a
            // key name from getCheckLabel.
            counter = new IntervalCounter(highBits, lowBits, config2.getInt(path(new Object[]{pathKey, maxKey})));
            if (label != null) {
                LabelStore.setLabels(new String[1]);
            }
        } catch (CheckException e) {
            // decryptionCallback returns its argument unchanged, so the original CheckException is
            // rethrown.
            throw decryptionCallback(e);
        }
    }

    /**
     * Expects {Long key, ProtocolPlayer, PluginMessage}; a DENY from the counter or interval step
     * always follows a checkPunish call.
     */
    public CheckResult evaluate(final Object[] objects) {
        long chk = (Long) objects[0];
        final ProtocolPlayer player = (ProtocolPlayer) objects[1];
        final PluginMessage message = (PluginMessage) objects[2];
        // The decrypted names and the counter and punish keys are all derived from this XOR
        // result.
        chk = KEY ^ chk;
        final long counterKey = chk ^ 0xc78f6712c3bL;
        final long punishKey = chk ^ 0x5b14b8921b02L;
        final String label = CheckUtil.getLabel();

        final String channelName = message.getChannelName();
        // With no label set, a message on the channel from ignoredChannel is allowed at once;
        // otherwise matched records whether CheckLoader.NAMES lists the channel.
        boolean matched = channelName.equals(ignoredChannel(20078, 0x2c23a0abac8e7425L ^ chk));
        if (label == null) {
            if (matched) {
                return CheckResult.ALLOW;
            }
            matched = CheckLoader.NAMES.contains(channelName);
        }

        if (chk >= 0L && label == null) {
            // channels outside the loader's list are allowed
            if (!matched) {
                return CheckResult.ALLOW;
            }
            // From here matched holds the counter's boolean verdict instead of list membership;
            // the counter advances only on this path.
            matched = counter.increment(counterKey);
        }
        // A non-positive derived key denies without recording the time; chk of exactly 0 passes
        // the branch above and lands here.
        if (chk <= 0L) {
            return CheckResult.DENY;
        }
        // When matched is true, the flag carries counter.getMaxCounter() and the interval step is
        // skipped.
        if (matched) {
            checkPunish(new Object[]{punishKey, message,
                    new FlagInfo[]{FlagInfo.of(counterFlagName(15593, 0x6531e05dec2106a1L ^ chk), counter.getMaxCounter())}});
            return CheckResult.DENY;
        }

        // diff is measured before lastTime moves, so it is the gap to the previous message;
        // updating first would make it near zero.
        long diff = MathUtil.elapsedSince(new Object[]{lastTime});
        lastTime = MathUtil.currentTime(new Object[0]);
        if (chk <= 0L || label != null) {
            return CheckResult.DENY;
        }
        // Example: limit 100 and messages 40 apart give diff 40 < 100, flagged with value 40 and
        // denied; a gap of 100 or more is allowed.
        if (diff < limit) {
            checkPunish(new Object[]{punishKey, message,
                    new FlagInfo[]{FlagInfo.of(intervalFlagName(8717, 0x80a03bec5009844L ^ chk), diff)}});
            return CheckResult.DENY;
        }

        final CheckResult result = CheckResult.ALLOW;
        // Reached only after both limits pass; the label is reset through CheckUtil when
        // LabelStore holds labels.
        if (chk >= 0L && LabelStore.getLabels() != null) {
            CheckUtil.setLabel("");
        }
        return result;
    }

    @Override
    public CheckResult performCheck(final Object[] args) {
        final ProtocolPlayer player = (ProtocolPlayer) args[0];
        long l = (Long) args[1];
        l = l ^ 0x50fde649a222L;
        final PluginMessage message = (PluginMessage) args[2];
        final Object[] objects = new Object[]{l, player, message};
        return evaluate(objects);
    }

    /**
     * Identity function used as the rethrow point in loadOptions.
     */
    private static CheckException decryptionCallback(CheckException exception) {
        return exception;
    }

    /**
     * Decodes bytes in a UTF-8-like scheme: the char array is sized to the byte count because each
     * char consumes at least one byte, and only the filled prefix is returned.
     */
    private static String decode(byte[] arrayBytes) {
        int count = 0;
        int stringLength;
        char[] resultArray = new char[stringLength = arrayBytes.length];

        for (int k2 = 0; k2 < stringLength; k2++) {
            int b = 255 & arrayBytes[k2];

            // Values below 192, including 128–191, map straight to one char.
            if (b < 192) {
                resultArray[count++] = (char) b;
            } else if (b < 224) {
                resultArray[count++] = (char) (((char) (b & 31) << 6) | ((char) (arrayBytes[++k2] & 63)));
            } else if (k2 < stringLength - 2) {
                resultArray[count++] = (char) (((char) (b & 15) << 12) | ((char) (arrayBytes[++k2] & 63) << 6) | ((char) (arrayBytes[++k2] & 63)));
            }
        }
        return new String(resultArray, 0, count);
    }

    /**
     * Returns the table string at an index derived from both arguments, decrypting it with a DES
     * key taken from keyLongXOR on first request and serving it from cache after that.
     */
    private static String decrypt(int id, long byteLongXOR) {
        try {
            long mask32b = 32767L;

            // Low 15 bits of the key XOR id XOR 275 give the index; low bits 0 with id 275 give 0.
            // An index outside 0–4 throws, and rethrow passes it on.
            int intBXORwith011b = ((int) (byteLongXOR & mask32b) ^ id ^ 275);

            if (cache[intBXORwith011b] == null) {
                Object[] cipherData;

                try {
                    // Each thread id gets its own Cipher set on first use, since a Cipher's init
                    // and doFinal state serves one caller at a time.
                    Long threadId = Thread.currentThread().getId();
                    cipherData = (Object[]) threadLocals.get(threadId);
                    if (cipherData == null) {
                        cipherData = new Object[3];
                        cipherData[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherData[1] = SecretKeyFactory.getInstance("DES");
                        cipherData[2] = new IvParameterSpec(new byte[8]);
                        threadLocals.put(threadId, cipherData);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                byte[] keyBytes = new byte[8];

                // Same big-endian byte split as the static block, applied to the caller's key.
                keyBytes[0] = (byte) (byteLongXOR >>> 56);
                for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (byteLongXOR << i * 8 >>> 56);

                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);

                SecretKeyFactory factory = (SecretKeyFactory) cipherData[1];
                SecretKey secretKey = factory.generateSecret(desKeySpec);

                Cipher cipher1 = (Cipher) cipherData[0];
                IvParameterSpec iv = (IvParameterSpec) cipherData[2];

                // Mode 2 is Cipher.DECRYPT_MODE; the zero IV matches the static block's.
                cipher1.init(2, secretKey, iv);

                byte[] cipherData2 = strings[intBXORwith011b].getBytes("ISO-8859-1");
                byte[] decModeCipher = cipher1.doFinal(cipherData2);

                // Unlike the static block, entries decoded here are not interned.
                cache[intBXORwith011b] = decode(decModeCipher);
            }

            return cache[intBXORwith011b];
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * First target of a string call site: decrypts once, then retargets the site to a constant, so
     * later calls through it skip decrypt; the returned string answers the current call.
     */
    private static Object protocolProfileKeyCrossCommunicationChannel(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
        int id = (Integer) args[0];
        long byteLongXOR = (Long) args[1];
        String string = decrypt(id, byteLongXOR);

        // dropArguments adds the (int, long) parameters so the constant matches the call site's
        // type.
        MethodHandle constant = MethodHandles.constant(String.class, string);
        constant = MethodHandles.dropArguments(constant, 0, int.class, long.class);
        callSite.setTarget(constant);
        return string;
    }

    /**
     * Builds a call site whose first target packs the call's arguments into an Object[] and calls
     * the handle from protocolProfileKeyCrossCommunicationChannel0.
     */
    private static CallSite encryption(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);

        try {
            MethodHandle mh = protocolProfileKeyCrossCommunicationChannel0()
                    .asCollector(Object[].class, type.parameterCount());

            // Binds lookup, call site and name ahead of the collected Object[].
            mh = MethodHandles.insertArguments(mh, 0, lookup, mutableCallSite, name);

            // Adapts boxing of the arguments and the Object return to the exact type, which
            // setTarget requires.
            mh = MethodHandles.explicitCastArguments(mh, type);

            mutableCallSite.setTarget(mh);
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException("" + "" + name + "" + type.toString(), e);
        }
    }

    /**
     * Throws any Throwable without declaring it: T is inferred as RuntimeException at each call,
     * and the return type lets callers write throw rethrow(t) so the branch ends for the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Fetches a string through call site slot 0: the first call bootstraps it with key()'s handle,
     * caching the call site or the LinkageError, which every later call then rethrows.
     */
    private static String limitKey(int index, long keyLongXOR) {
        LinkageCache linkageCache = LinkageCache.cacheMap.get(0);
        if (linkageCache == null) {
            try {
                linkageCache = LinkageCache.setCache(0, LinkageCache.callSite(key(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkageCache = LinkageCache.setCache(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which stringSiteType supplies
            // and LinkageCache.callSite verifies.
            return (String) ((CallSite) linkageCache.dispose()).getTarget().invokeExact(index, keyLongXOR);
        } catch (Throwable e) {
            throw LinkageCache.pass(e);
        }
    }

    /**
     * Looks up a static method of this class with cipher()'s type, caching the handle or the
     * failure in slot 1 so later calls reuse it.
     */
    private static MethodHandle key() {
        LinkageCache disposeCache = LinkageCache.cacheMap.get(1);
        if (disposeCache == null) {
            try {
                MethodHandle lookupHandle = MethodHandles.lookup().findStatic(PacketIntervalCheck.class, "", cipher());

                disposeCache = LinkageCache.setCache(1, lookupHandle, null);
            } catch (ReflectiveOperationException lookupException) {
                LinkageError readDescriptor = LinkageCache.convert(lookupException);
                disposeCache = LinkageCache.setCache(1, null, readDescriptor);
            } catch (LinkageError linkageError) {
                disposeCache = LinkageCache.setCache(1, null, linkageError);
            }
        }
        return (MethodHandle) disposeCache.dispose();
    }

    /**
     * Bootstrap type (Lookup, String, MethodType) returning CallSite, the shape of encryption.
     */
    private static MethodType cipher() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Type of every string call site: (int, long) returning String.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Same scheme as limitKey in slot 2; loadOptions uses it for the counter's config key.
     */
    private static String getCheckLabel(int index, long keyLongXOR) {
        LinkageCache linkageCache = LinkageCache.cacheMap.get(2);
        if (linkageCache == null) {
            try {
                linkageCache = LinkageCache.setCache(2, LinkageCache.callSite(key(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkageCache = LinkageCache.setCache(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCache.dispose()).getTarget().invokeExact(index, keyLongXOR);
        } catch (Throwable e) {
            throw LinkageCache.pass(e);
        }
    }

    /**
     * Slot 3; evaluate compares the channel name with its result.
     */
    private static String ignoredChannel(int index, long keyLongXOR) {
        LinkageCache linkageCache = LinkageCache.cacheMap.get(3);
        if (linkageCache == null) {
            try {
                linkageCache = LinkageCache.setCache(3, LinkageCache.callSite(key(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkageCache = LinkageCache.setCache(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCache.dispose()).getTarget().invokeExact(index, keyLongXOR);
        } catch (Throwable e) {
            throw LinkageCache.pass(e);
        }
    }

    /**
     * Slot 4; supplies the flag name paired with the counter maximum.
     */
    private static String counterFlagName(int index, long keyLongXOR) {
        LinkageCache linkageCache = LinkageCache.cacheMap.get(4);
        if (linkageCache == null) {
            try {
                linkageCache = LinkageCache.setCache(4, LinkageCache.callSite(key(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkageCache = LinkageCache.setCache(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCache.dispose()).getTarget().invokeExact(index, keyLongXOR);
        } catch (Throwable e) {
            throw LinkageCache.pass(e);
        }
    }

    /**
     * Slot 5; supplies the flag name paired with the measured interval.
     */
    private static String intervalFlagName(int index, long keyLongXOR) {
        LinkageCache linkageCache = LinkageCache.cacheMap.get(5);
        if (linkageCache == null) {
            try {
                linkageCache = LinkageCache.setCache(5, LinkageCache.callSite(key(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkageCache = LinkageCache.setCache(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCache.dispose()).getTarget().invokeExact(index, keyLongXOR);
        } catch (Throwable e) {
            throw LinkageCache.pass(e);
        }
    }

    /**
     * Slot 6: handle of the static method with crypt()'s type, which encryption wraps as each call
     * site's first target.
     */
    private static MethodHandle protocolProfileKeyCrossCommunicationChannel0() {
        LinkageCache disposeCache = LinkageCache.cacheMap.get(6);
        if (disposeCache == null) {
            try {
                MethodHandle lookupHandle = MethodHandles.lookup().findStatic(PacketIntervalCheck.class, "", crypt());

                disposeCache = LinkageCache.setCache(6, lookupHandle, null);
            } catch (ReflectiveOperationException lookupException) {
                LinkageError readDescriptor = LinkageCache.convert(lookupException);
                disposeCache = LinkageCache.setCache(6, null, readDescriptor);
            } catch (LinkageError linkageError) {
                disposeCache = LinkageCache.setCache(6, null, linkageError);
            }
        }
        return (MethodHandle) disposeCache.dispose();
    }

    /**
     * Matches protocolProfileKeyCrossCommunicationChannel's parameters and Object return.
     */
    private static MethodType crypt() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    /**
     * Holds one linkage result, a value or the LinkageError that prevented it, so a failure is
     * reported identically each time.
     */
    private static final class LinkageCache {
        final Object objectCache;

        final LinkageError error;

        LinkageCache(Object objectCache, LinkageError error) {
            this.objectCache = objectCache;
            this.error = error;
        }

        /**
         * Seven slots, 0–6, one per accessor above.
         */
        static final AtomicReferenceArray<LinkageCache> cacheMap = new AtomicReferenceArray<>(7);

        /**
         * compareAndSet keeps the first stored entry; if another thread stored first, its entry is
         * returned and this one is discarded.
         */
        static LinkageCache setCache(int index, Object objectCache, LinkageError error) {
            cacheMap.compareAndSet(index, null, new LinkageCache(objectCache, error));
            return cacheMap.get(index);
        }

        /**
         * Returns the value or rethrows the stored error.
         */
        Object dispose() {
            if (this.error != null) throw this.error;
            return objectCache;
        }

        /**
         * Turns a reflective lookup exception into a LinkageError, returning a LinkageError cause
         * as is.
         */
        static LinkageError convert(ReflectiveOperationException e) {
            boolean hasLinkError = (e.getCause() instanceof LinkageError);
            if (hasLinkError) {
                LinkageError linkageError = (LinkageError) e.getCause();
                return linkageError;
            }
            // Later checks override this default, so NoSuchMethodException becomes
            // NoSuchMethodError; the cause is kept for tracing.
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
            result.initCause((e.getCause() != null) ? e.getCause() : e);
            return result;
        }

        /**
         * Invokes a bootstrap with (Lookup, name, MethodType) and checks the result before it is
         * cached.
         */
        static Object callSite(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // A target of any other type would make invokeExact fail later; this surfaces it
                // at linkage.
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                // Errors pass through unchanged; other throwables are wrapped as
                // BootstrapMethodError.
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Calls a bootstrap whose first parameter must be Lookup and which takes at least two,
         * then casts the result to the class in args[2] through an identity handle.
         */
        static Object constantCallSite(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
                        .parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> type = (Class<?>) args[2];
                MethodHandle identity = MethodHandles.identity(type);
                Object result = bootstrap.invokeWithArguments(args);
                Object returned = identity.invoke(result);
                return returned;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Same unchecked-rethrow technique as the outer rethrow, used by the string accessors.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
