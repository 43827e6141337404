/*
 * Flags a player whose last received packet, while an item stack is being decoded, is large
 * compared with a configured size limit, by feeding a weighted sample into a
 * RepeatedIntervalCounter and reporting a violation when the counter trips. performCheck repacks
 * its argument array and hands off to checkPacketSize, which reads sizeLimit and intervalCounter,
 * so loadOptions must run before the first check. Config key names, flag labels and some integer
 * defaults come from static helper methods that decrypt entries of static tables with DES on first
 * use and then pin the plain value to a MutableCallSite. The static initializer fills those
 * tables, and CallSiteLinkage caches each linked call site or method handle in its own slot.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.RepeatedIntervalCounter;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.ItemStackDecodeEvent;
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
 * Check bound to ItemStackDecodeEvent through the AbstractCheck type parameter; its instance state
 * is just the two tuning fields below.
 */
public class ItemPacketSizeCheck extends AbstractCheck<ItemStackDecodeEvent> {

    /**
     * Built by loadOptions from four configured integers; it stays null until then, so
     * checkPacketSize dereferencing it first would throw.
     */
    private RepeatedIntervalCounter intervalCounter;
    /**
     * Used both as the divisor and as the threshold in checkPacketSize. If it were 0, the double
     * division would give Infinity for a positive size, which the int cast turns into
     * Integer.MAX_VALUE.
     */
    private long sizeLimit;

    /**
     * Starting bits that the static initializer, loadOptions and checkPacketSize XOR with fixed
     * offsets to derive their keys.
     */
    private static final long seed;
    /**
     * Table read by decryptString through ISO-8859-1 bytes; the static initializer assigns it once
     * with seven entries.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled cache parallel to encryptedStrings; a null entry means that index has not been
     * decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps each thread id to its own cipher, key factory and IV triple, because one Cipher
     * instance cannot be shared across threads.
     */
    private static final Map threadStringCiphers;
    /**
     * Two 64-bit values indexed by decryptInt.
     */
    private static final long[] longKeys;
    /**
     * Lazily filled cache parallel to longKeys; a null entry means not decrypted yet.
     */
    private static final Integer[] intCache;
    /**
     * Per-thread cipher triples for decryptInt, keyed like threadStringCiphers.
     */
    private static final Map threadIntCiphers;
    /**
     * Fallback passed to getLong in loadOptions when the configuration has no size-limit entry.
     */
    private static final long defaultSizeLimit;

    // Decrypts the string table, the integer keys and the default size limit
    static {
        try {
            seed = 16156353419556L;
            threadStringCiphers = new HashMap<>(13);
            // These same 64 bits key all three DES ciphers set up in this block.
            long keyBits = seed ^ 0x3374c44e6e4dL;
            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Unpacks keyBits big-endian into the 8-byte DES key: i = 0 takes bits 63..56 and i =
            // 7 takes bits 7..0.
            for (int i = 0; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits >>> (7 - i) * 8 &
                        255L);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            stringCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[7];
            int count = 0;
            String data = "";
            int dataLength = ""
                    .length();
            // Data is read as records of one length char followed by that many chars. The first
            // length is preset to ' ' (32), and offset starts at -1 so the increment below lands
            // on 0.
            char chunkLength = ' ';
            int offset = -1;
            outer:
            while (true) {
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                // Stage -1 means the first data block is being read; once it runs out, the default
                // branch loads the second block and stage becomes 0.
                int stage = -1;
                while (true) {
                    // ISO-8859-1 maps each char 0–255 to exactly one byte, so ciphertext stored in
                    // a String survives the trip back to bytes.
                    String value = decodeUtf8(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        case 0: {
                            decoded[count++] = value;
                            // After a record, offset points at the next length char; the value
                            // read there becomes the next chunk length.
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = data.charAt(offset);
                                break;
                            }
                            // The strings decoded here are not final plain text; decryptString
                            // decrypts them again with a per-call key.
                            encryptedStrings = decoded;
                            decryptedStrings = new String[7];
                            threadIntCiphers = new HashMap<>(13);
                            Cipher intCipher = Cipher.getInstance("DES/CBC/NoPadding");
                            SecretKeyFactory intKeyFactory = SecretKeyFactory.getInstance("DES");
                            byte[] intKeyBytes = new byte[8];
                            for (int i = 0; i < 8; i++) {
                                intKeyBytes[i] = (byte) (keyBits >>> (7 - i) * 8 &
                                        255L);
                            }
                            intCipher.init(2, intKeyFactory.generateSecret(new DESKeySpec(intKeyBytes)),
                                    new IvParameterSpec(new byte[8]));
                            long[] keys = new long[2];
                            int keyCount = 0;
                            String keyData = "";
                            int keyDataLength = ""
                                    .length();
                            int end = 0;
                            // Each pass consumes eight chars and fills one entry of keys, packing
                            // the output bytes big-endian so byte 0 is the most significant.
                            do {
                                int start = end;
                                end += 8;
                                byte[] encodedBytes = keyData.substring(start, end).getBytes("ISO-8859-1");
                                int keyIndex = keyCount++;
                                long encodedValue = (encodedBytes[0] & 0xffL) << 56 | (encodedBytes[1] & 0xffL) << 48
                                        | (encodedBytes[2] & 0xffL) << 40 | (encodedBytes[3] & 0xffL) << 32
                                        | (encodedBytes[4] & 0xffL) << 24 | (encodedBytes[5] & 0xffL) << 16
                                        | (encodedBytes[6] & 0xffL) << 8 | encodedBytes[7] & 0xffL;
                                byte[] plain = intCipher.doFinal(new byte[]{});
                                keys[keyIndex] = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48
                                        | (plain[2] & 0xffL) << 40 | (plain[3] & 0xffL) << 32
                                        | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                                        | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
                            } while (end < keyDataLength);
                            longKeys = keys;
                            intCache = new Integer[2];
                            Cipher limitCipher = Cipher.getInstance("DES/CBC/NoPadding");
                            SecretKeyFactory limitKeyFactory = SecretKeyFactory.getInstance("DES");
                            byte[] limitKeyBytes = new byte[8];
                            for (int i = 0; i < 8; i++) {
                                limitKeyBytes[i] = (byte) (keyBits >>> (7 - i) * 8 &
                                        255L);
                            }
                            limitCipher.init(2, limitKeyFactory.generateSecret(new DESKeySpec(limitKeyBytes)),
                                    new IvParameterSpec(new byte[8]));
                            long constantSeed = 4844480583770830773L;
                            byte[] limitBytes = limitCipher.doFinal(new byte[]{});
                            defaultSizeLimit = (limitBytes[0] & 0xffL) << 56 | (limitBytes[1] & 0xffL) << 48
                                    | (limitBytes[2] & 0xffL) << 40 | (limitBytes[3] & 0xffL) << 32
                                    | (limitBytes[4] & 0xffL) << 24 | (limitBytes[5] & 0xffL) << 16
                                    | (limitBytes[6] & 0xffL) << 8 | limitBytes[7] & 0xffL;
                            // Labelled break leaves both loops once every table has been assigned.
                            break outer;
                        }
                        default:
                            decoded[count++] = value;
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = data.charAt(offset);
                                continue outer;
                            }
                            // The first block is exhausted, so the same state is reset for the
                            // second block: chunk length 32 and offset -1.
                            data = "";
                            dataLength = ""
                                    .length();
                            chunkLength = ' ';
                            offset = -1;
                            break;
                    }
                    // Skips past the length char before taking the next chunk.
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked cipher exceptions escape unwrapped; a non-Error thrown from a
            // static initializer reaches callers as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    public ItemPacketSizeCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public void loadOptions() {
        // pathKey becomes element 0 of every path array handed to buildPath below.
        long key = seed ^ 0x7bf4dd4cf9dcL;
        long pathKey = key ^ 0x12b60861d41cL;
        // Read once; a non-null value later triggers the PacketWrapper call after the counter is
        // built.
        String marker = ExecutionState.marker();
        FileConfiguration config = getConfig(new Object[0]);
        // Each site call passes a constant int and a mask XORed with key; decryptString combines
        // the two to choose the table index.
        String sizeLimitName = stringSite0(8538, 0x751809119805b325L ^ key);
        Object[] sizeLimitPath = new Object[2];
        sizeLimitPath[1] = sizeLimitName;
        sizeLimitPath[0] = pathKey;
        // The limit comes from config, with defaultSizeLimit used when the key is missing.
        this.sizeLimit = config.getLong(buildPath(sizeLimitPath), defaultSizeLimit);
        String markerCopy = marker;
        FileConfiguration secondConfig = getConfig(new Object[0]);
        String secondName = stringSite1(17858, 0x499dffbda9bd7bbL ^ key);
        Object[] secondPath = new Object[2];
        secondPath[1] = secondName;
        secondPath[0] = pathKey;
        // The second and third counter arguments fall back to decrypted integers, and the fourth
        // falls back to a literal 3.
        int secondArgument = secondConfig.getInt(buildPath(secondPath), intSite2(1894, 0x6f6ec6b55a8c9c3L ^ key));
        FileConfiguration thirdConfig = getConfig(new Object[0]);
        String thirdName = stringSite3(17279, 0x1945e319e0acd107L ^ key);
        Object[] thirdPath = new Object[2];
        thirdPath[1] = thirdName;
        thirdPath[0] = pathKey;
        int thirdArgument = thirdConfig.getInt(buildPath(thirdPath), intSite4(18468, 0x34f47281bcbe0680L ^ key));
        FileConfiguration fourthConfig = getConfig(new Object[0]);
        String fourthName = stringSite5(1146, 0x28e682ac36b89604L ^ key);
        Object[] fourthPath = new Object[2];
        fourthPath[1] = fourthName;
        fourthPath[0] = pathKey;
        int fourthArgument = fourthConfig.getInt(buildPath(fourthPath), 3);
        try {
            FileConfiguration firstConfig = getConfig(new Object[0]);
            String firstName = stringSite6(19251, 0x317c6ff9f65d594fL ^ key);
            Object[] firstPath = new Object[2];
            firstPath[1] = firstName;
            firstPath[0] = pathKey;
            // Bukkit's one-argument getInt uses the configuration defaults or 0. The counter is
            // assigned only after every read succeeds, so a failing read leaves the previous
            // counter in place.
            this.intervalCounter = new RepeatedIntervalCounter(firstConfig.getInt(buildPath(firstPath)),
                    secondArgument, thirdArgument, fourthArgument);
            if (markerCopy != null) {
                PacketWrapper.JJ(new String[2]);
            }
        } catch (RuntimeException e) {
            // passThrough returns its argument unchanged, so this simply rethrows the same
            // exception.
            throw passThrough(e);
        }
    }

    /**
     * Expects args as [0] ProtocolPlayer, [1] ItemStackDecodeEvent, [2] Long key, the layout
     * performCheck builds.
     */
    protected CheckResult checkPacketSize(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        ItemStackDecodeEvent event = (ItemStackDecodeEvent) args[1];
        long key = (Long) args[2];
        // The sign of the mixed key decides below whether the counter is updated.
        key = seed ^ key;
        long flagKey = key ^ 0x2e5d3d974378L;
        String marker = ExecutionState.marker();

        // Printer users are let through only while marker is null.
        if (marker == null && player.getPrinterData().isUsingPrinter()) return CheckResult.ALLOW;

        final double packetSize = player.getLastReceivedPacket().getSize();

        // Example with sizeLimit 1000: 9000 bytes gives 9000/1000/4 = 2.25, cast to 2. 3000 gives
        // 0.75, cast to 0. Sizes under four times the limit therefore give 0.
        double size = (int) (packetSize / sizeLimit / 4.0);
        // Signum of size; it is negative only if the reported packet size is negative.
        int comparison = size > 0.0 ? 1 : size == 0.0 ? 0 : -1;

        // When this block is skipped, comparison keeps the signum from above, so a nonzero
        // quotient goes straight to the flag path without touching the counter.
        if (key > 0L && marker == null) {
            if (comparison == 0) {
                // A zero quotient still counts as weight 1.0. For example, 3000 bytes against a
                // limit of 1000 stays at 1.0.
                size = 1.0;
            }
            double limit = sizeLimit;
            comparison = packetSize < limit ? -1 : packetSize == limit ? 0 : 1;
            if (comparison < 0) {
                // Packets below the limit add only 0.1. For example, 500 bytes against a limit of
                // 1000 goes from 1.0 to 0.1, while 9000 bytes keeps its weight of 2.0.
                size = 0.1;
            }
            // The counter's boolean result replaces the size comparison; 1 sends the packet down
            // the flag path.
            comparison = intervalCounter.increment(size) ? 1 : 0;
        }

        // A non-null marker denies regardless of size or counter.
        if (marker != null) return CheckResult.DENY;
        if (comparison == 0) return CheckResult.ALLOW;

        // Flag details are the counter's maximum and the raw packet size, each under a label
        // decrypted at run time.
        FlagInfo[] infos = {FlagInfo.of(stringSite7(8322, 0x4c544b40aa14349bL ^ key), intervalCounter.getMaxCounter()),
                FlagInfo.of(stringSite8(18356, 0x52420a0dfbcb53abL ^ key), packetSize)};
        // handleViolation receives [0] flagKey, [1] event, [2] infos in that order.
        Object[] violation = new Object[3];
        violation[2] = infos;
        violation[1] = event;
        violation[0] = flagKey;
        handleViolation(violation);
        return CheckResult.DENY;
    }

    @Override
    protected CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long key = (Long) args[1];
        Object packet = args[2];
        long checkKey = key ^ 0x6263a928dbdeL;
        ItemStackDecodeEvent event = (ItemStackDecodeEvent) packet;
        Object[] checkArgs = new Object[3];
        checkArgs[2] = checkKey;
        checkArgs[1] = event;
        checkArgs[0] = player;
        return checkPacketSize(checkArgs);
    }

    /**
     * Identity helper, so callers can write throw passThrough(e).
     */
    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

    /**
     * Decodes 1- to 3-byte UTF-8-style sequences, and the char array is sized to bytes.length
     * because output is never longer than input. Bytes below 0xC0, continuation bytes included,
     * map straight to chars. For example, C3 A9 gives (3 << 6) | 0x29 = 0xE9. A three-byte lead
     * with fewer than two bytes after it is dropped.
     */
    private static String decodeUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int strLength = 0;
        for (int i = 0, l = chars.length; i < l; ) {
            int c = 255 & bytes[i++];
            if (c < 192) {
                chars[strLength++] = ((char) c);
            } else if (c < 224) {
                c = (char) (c & 31);
                int c2 = bytes[i++] & 63;
                c <<= 6;
                {
                    c |= c2;
                }
                chars[strLength++] = ((char) c);
            } else if (i < l - 1) {
                c = (char) (c & 15);
                int c2 = bytes[i++] & 63;
                c <<= 6;
                c |= c2;
                c2 = bytes[i++] & 63;
                c <<= 6;
                {
                    c |= c2;
                }
                chars[strLength++] = ((char) c);
            }
        }
        return new String(chars, 0, strLength);
    }

    /**
     * This method is called to decrypt string constants at runtime.
     */
    private static String decryptString(int index, long mask) {
        try {
            // Cast and & bind tighter than ^, so this is index ^ (low 15 bits of mask) ^ 0x3285.
            index = (index ^
                    (int) mask & 32767 ^ 0x3285);
            if (decryptedStrings[index] == null) {
                Object[] cipherInfo;
                try {
                    // The boxed thread id is the map key, so each thread creates its cipher triple
                    // once and reuses it.
                    Long threadId = Thread.currentThread().getId();
                    cipherInfo = (Object[]) threadStringCiphers.get(threadId);
                    if (cipherInfo == null) {
                        cipherInfo = new Object[3];
                        cipherInfo[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherInfo[1] = SecretKeyFactory.getInstance("DES");
                        cipherInfo[2] = new IvParameterSpec(new byte[8]);
                        threadStringCiphers.put(threadId, cipherInfo);
                    }
                } catch (Exception e) {
                    // Setup failures are wrapped with an empty message, and the cause is kept.
                    throw new RuntimeException("", e);
                }
                byte[] key = new byte[8];
                for (int i = 0; i < 8; i++) {
                    // The per-call DES key is the mask split big-endian into eight bytes, as in
                    // the static initializer.
                    key[i] = (byte) (mask >>> (7 - i) * 8 &
                            255L);
                }
                DESKeySpec desKeySpec = new DESKeySpec(key);
                SecretKey desKey = ((SecretKeyFactory) cipherInfo[1]).generateSecret(desKeySpec);
                ((Cipher) cipherInfo[0]).init(2, desKey, (IvParameterSpec) cipherInfo[2]);
                byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
                // Caching the decoded string means each index is decrypted at most once per
                // successful call.
                decryptedStrings[index] = decodeUtf8(((Cipher) cipherInfo[0]).doFinal(encrypted));
            }
            return decryptedStrings[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Serves as the call site's first target. It decrypts using the two collected call arguments,
     * then retargets the site to a constant handle that ignores (int, long), so later calls skip
     * decryption.
     */
    private static Object resolveString(MethodHandles.Lookup caller, MutableCallSite dummyCallSite, final String encryptedString, Object[] cipherSeed) {
        final String decrypted = decryptString(((Integer) cipherSeed[0]).intValue(), ((Long) cipherSeed[1]).longValue());
        MethodHandle mh = MethodHandles.dropArguments(
                MethodHandles.constant(String.class, decrypted), 0,
                new Class[]{int.class, long.class});
        dummyCallSite.setTarget(mh);
        return decrypted;
    }

    /**
     * The first parameter, despite its name, is the Lookup. The site's initial target is
     * resolveString with lookup, site and name bound, and the call's (int, long) gathered into an
     * Object[]. explicitCastArguments then adapts the Object return to the site's type.
     */
    private static CallSite bootstrapString(MethodHandles.Lookup cipherSeed, String encryptedString, MethodType adapterMethod) {
        MutableCallSite callSite = new MutableCallSite(adapterMethod);
        try {
            MethodHandle mh = resolveStringHandle().asCollector(Object[].class,
                    adapterMethod.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0,
                    new Object[]{cipherSeed, callSite, encryptedString});
            mh = MethodHandles.explicitCastArguments(mh, adapterMethod);
            callSite.setTarget(mh);
            return callSite;
        } catch (Exception e) {
            // The failure message carries the name and the requested method type.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(encryptedString)
                    .append(" : ").append(adapterMethod.toString()).toString(), e);
        }
    }

    /**
     * This method is called to decrypt integer constants at runtime.
     */
    private static int decryptInt(int index, long mask) {
        // Same index mixing as decryptString, with a different constant.
        index = (index ^
                (int) mask & 32767 ^ 0x6e5d);
        if (intCache[index] == null) {
            byte[] key = {};
            long encryptedValue = longKeys[index];
            byte[] input = {};
            Long threadId = Thread.currentThread().getId();
            Object[] cipherInfo = (Object[]) threadIntCiphers.get(threadId);
            byte[] plainText;
            try {
                if (cipherInfo == null) {
                    cipherInfo = new Object[3];
                    cipherInfo[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    cipherInfo[1] = SecretKeyFactory.getInstance("DES");
                    cipherInfo[2] = new IvParameterSpec(new byte[8]);
                    threadIntCiphers.put(threadId, cipherInfo);
                }
                DESKeySpec desKeySpec = new DESKeySpec(key);
                SecretKey desKey = ((SecretKeyFactory) cipherInfo[1]).generateSecret(desKeySpec);
                Cipher cipher = (Cipher) cipherInfo[0];
                cipher.init(2, desKey, (IvParameterSpec) cipherInfo[2]);
                plainText = cipher.doFinal(input);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // Only output bytes 4..7 are used, big-endian; for example, 00 00 01 2C gives 300. The
            // upper four bytes are ignored.
            int value =
                    (((plainText[4] & 255) << 24) |
                            ((plainText[5] & 255) << 16) |
                            ((plainText[6] & 255) << 8) |
                            ((plainText[7] & 255)));
            // Boxed into intCache so the next call with this index returns without touching a
            // cipher.
            intCache[index] = Integer.valueOf(value);
        }
        return intCache[index].intValue();
    }

    /**
     * Integer counterpart of resolveString: it decrypts once, then pins a constant int handle that
     * drops both arguments.
     */
    private static int resolveInt(MethodHandles.Lookup caller, MutableCallSite dummyCallSite, final String encryptedInt, Object[] dynamicIndex) {
        final int decrypted = decryptInt((int) dynamicIndex[0],
                ((Long) dynamicIndex[1]).longValue());
        MethodHandle mh = MethodHandles.dropArguments(
                MethodHandles.constant(int.class, Integer.valueOf(decrypted)), 0,
                new Class[]{int.class, long.class});
        dummyCallSite.setTarget(mh);
        return decrypted;
    }

    /**
     * Integer counterpart of bootstrapString, with the collected call arguments passed to
     * resolveInt.
     */
    private static CallSite bootstrapInt(MethodHandles.Lookup dynamicIndex, String encryptedInt, MethodType adapterMethod) {
        MutableCallSite callSite = new MutableCallSite(adapterMethod);
        try {
            MethodHandle mh = resolveIntHandle().asCollector(Object[].class,
                    adapterMethod.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0,
                    new Object[]{dynamicIndex, callSite, encryptedInt});
            mh = MethodHandles.explicitCastArguments(mh, adapterMethod);
            callSite.setTarget(mh);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(encryptedInt)
                    .append(" : ").append(adapterMethod.toString()).toString(), e);
        }
    }

    /**
     * The cast to the erased T lets any Throwable, checked ones included, be thrown without a
     * throws clause. The return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses slot 0. The first call links a site through the string bootstrap handle, and later
     * calls reuse it. A LinkageError is stored, so every later call rethrows the same error
     * through get().
     */
    private static String stringSite0(int dynamicIndex, long encryptedString) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which stringSiteType supplies
            // and CallSiteLinkage.site checks.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(dynamicIndex, encryptedString);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle. A reflective lookup failure is turned into the matching
     * LinkageError so it can be stored and rethrown.
     */
    private static MethodHandle stringBootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ItemPacketSizeCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Standard invokedynamic bootstrap shape: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Shape shared by every string site: (int, long) returning String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as stringSite0, in slot 2.
     */
    private static String stringSite1(int dynamicIndex, long encryptedString) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(dynamicIndex, encryptedString);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Integer site in slot 3; its result is cast to int, which matches intSiteType for
     * invokeExact.
     */
    private static int intSite2(int dynamicIndex, long encryptedInt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(intBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(dynamicIndex, encryptedInt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 4 caches the integer bootstrap handle, with the same failure mapping as
     * stringBootstrapHandle.
     */
    private static MethodHandle intBootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(ItemPacketSizeCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape shared by the integer sites: (int, long) returning int.
     */
    private static MethodType intSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * String site in slot 5.
     */
    private static String stringSite3(int dynamicIndex, long encryptedString) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(dynamicIndex, encryptedString);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Integer site in slot 6.
     */
    private static int intSite4(int dynamicIndex, long encryptedInt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(intBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(dynamicIndex, encryptedInt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * String site in slot 7.
     */
    private static String stringSite5(int dynamicIndex, long encryptedString) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(dynamicIndex, encryptedString);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * String site in slot 8; loadOptions uses it for the counter's first argument.
     */
    private static String stringSite6(int dynamicIndex, long encryptedString) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(dynamicIndex, encryptedString);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * String site in slot 9; it supplies the first flag label.
     */
    private static String stringSite7(int dynamicIndex, long encryptedString) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(dynamicIndex, encryptedString);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * String site in slot 10; it supplies the second flag label.
     */
    private static String stringSite8(int dynamicIndex, long encryptedString) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(dynamicIndex, encryptedString);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 11 caches the handle bootstrapString binds as each string site's first target.
     */
    private static MethodHandle resolveStringHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, MethodHandles.lookup().findStatic(ItemPacketSizeCheck.class, "", resolveStringType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(11, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match resolveString's parameters and its Object return, which bootstrapString later
     * casts to String.
     */
    private static MethodType resolveStringType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 12 caches the handle bootstrapInt binds as each integer site's first target.
     */
    private static MethodHandle resolveIntHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, MethodHandles.lookup().findStatic(ItemPacketSizeCheck.class, "", resolveIntType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(12, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same parameters as resolveStringType, but returning int to match resolveInt.
     */
    private static MethodType resolveIntType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    // Lazily linked call sites and method handles, cached once per slot
    private static final class CallSiteLinkage {
        /**
         * 13 slots: seven string sites, two integer sites and four cached handles.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot. If two threads race, the first
            // stored entry wins and both return it.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a slot that failed to link keeps failing the
         * same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that it returns a CallSite
         * whose target type equals arguments[2]. Errors pass through unchanged, and anything else
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first. The result then goes
         * through an identity handle of the class at arguments[2], which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: for example,
         * NoSuchMethodException becomes NoSuchMethodError with the same message. The cause is the
         * exception's own cause, or the exception itself if it has none; an existing LinkageError
         * cause is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast trick as rethrow, used by the site helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
