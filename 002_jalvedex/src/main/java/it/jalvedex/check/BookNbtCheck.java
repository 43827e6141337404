/*
 * Inspects each decoded item stack for one player and answers ALLOW, CHANGE or DENY: it may strip
 * the whole NBT compound, deny an item whose boolean tag disagrees with its type, or rebuild a
 * string list tag entry by entry while reporting limit breaches through handleViolation.
 * performCheck is the entry point and forwards to checkItem with a derived seed, and loadOptions
 * must have filled the limit fields first. The tag names, config paths and replacement characters
 * used by these methods come from per-site static helpers. Each helper links a MutableCallSite
 * once, decrypts the value with DES keyed by its seed argument, caches it and then rebinds the
 * site to a constant. Linked sites live in shared CallLinkage slots, and cipher objects live in
 * maps keyed by thread id.
 */
package it.jalvedex.check;

import it.jalvedex.anticheat.AbstractCheck;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.ItemStackDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTType;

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

import org.apache.commons.lang.StringUtils;
import org.bukkit.GameMode;

/** Verifica e limita l'NBT dei libri. */
public class BookNbtCheck extends AbstractCheck<ItemStackDecodeEvent> {

    /**
     * Limit on how many times a separator string may occur in one list entry. Only entries within
     * maxTagLength bytes are counted, and an entry above the limit is flagged and, with trimTags,
     * blanked.
     */
    private int maxTagCount;
    /**
     * Per-entry byte limit, measured with String.getBytes() in the platform default charset. It is
     * also the cut length used when trimTags is set.
     */
    private int maxTagLength;
    /**
     * Multiplier on maxTagLength for items that count as written: such an entry is only flagged
     * above maxTagLength * maxTotalLengthFactor bytes, e.g. 256 * 4 = 1024.
     */
    private int maxTotalLengthFactor;
    /**
     * When true, an item whose boolean tag says written but whose type is not WRITTEN_BOOK is
     * denied outright.
     */
    private boolean removeOversized;
    /**
     * When true, over-long entries are cut and over-count entries are emptied. Violations are
     * reported whether or not this is set.
     */
    private boolean trimTags;
    /**
     * Decides when checkItem strips the whole compound: ALL for any item, BOOKS only for the four
     * book item types, and any other value never strips.
     */
    private CheckMode mode;

    /**
     * Only stores player and options through the superclass; the limit fields stay at their
     * defaults until loadOptions runs.
     */
    public BookNbtCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public void loadOptions() {
        // Every key argument below is XORed from this seed, and the seed feeds both the table
        // index and the DES key in decryptString. Changing seed10 or any constant here therefore
        // changes which string a site resolves to.
        long seed = seed10 ^ 0x5cc42456abc4L ^ 0xe894b81171L;
        // mask goes into buildPath alongside each decrypted path segment.
        long mask = seed ^ 0x62caf2832f51L;
        maxTagCount = getConfig(new Object[0])
                .getInt(buildPath(new Object[] {mask, stringSite0(369, seed ^ 0x6bc99bd47c9275e1L)}));
        maxTagLength = getConfig(new Object[0])
                .getInt(buildPath(new Object[] {mask, stringSite1(8075, seed ^ 0x63ca9d0f2a43eb16L)}));
        maxTotalLengthFactor = getConfig(new Object[0])
                .getInt(buildPath(new Object[] {mask, stringSite2(10886, seed ^ 0x40cb4ec698ca5e13L)}));
        // The debug flag is sampled before the remaining reads. If it was set, FlowGuard.trip runs
        // only after mode has been assigned.
        boolean flowFlag = canRun();
        removeOversized = getConfig(new Object[0])
                .getBoolean(buildPath(new Object[] {mask, stringSite3(18328, seed ^ 0x6875825427ce3309L)}));
        trimTags = getConfig(new Object[0])
                .getBoolean(buildPath(new Object[] {mask, stringSite4(5529, seed ^ 0x1ec5fcdd35a4610eL)}));
        // The mode is read from the check-options config rather than getConfig, falling back to
        // the name of CheckMode.DEFAULT when the key is absent, and CheckMode.parse turns the text
        // back into the enum.
        String modeName = getOptions().getCheckOptions().getConfig()
                .getString(stringSite5(9850, seed ^ 0x1bc72c16810452e8L), CheckMode.DEFAULT.name());
        mode = CheckMode.parse(new Object[] {modeName});
        if (flowFlag) {
            FlowGuard.trip(new String[3]);
        }
    }

    /**
     * Expects args as [ProtocolPlayer, Long, ItemStackDecodeEvent], with the Long already XORed by
     * performCheck. It returns ALLOW when there is nothing to inspect, CHANGE after modifying the
     * stack in place, and DENY on a written-tag mismatch.
     */
    public CheckResult checkItem(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long seed = seed10 ^ (Long) args[1];
        ItemStackDecodeEvent event = (ItemStackDecodeEvent) args[2];
        ItemStack data = event.getItemStack();
        // flagKey is the first element of every handleViolation call in this method.
        long flagKey = seed ^ 0x2c7a180f4a1cL;
        NBTCompound nbt = data.getNBT();
        // An item with no NBT compound cannot carry the tags checked below.
        if (nbt == null) return CheckResult.ALLOW;

        ItemType type = data.getType();

        // For example, mode BOOKS with a WRITABLE_BOOK gives true, mode BOOKS with any non-book
        // gives false, and mode ALL gives true for every type.
        boolean processable =
                mode == CheckMode.ALL
                        || (mode == CheckMode.BOOKS
                                && (type == ItemTypes.WRITTEN_BOOK
                                        || type == ItemTypes.WRITABLE_BOOK
                                        || type == ItemTypes.LEGACY_WRITTEN_BOOK
                                        || type == ItemTypes.LEGACY_WRITABLE_BOOK));

        // The strip needs all three: a processable item, no payload sent by the player, and a game
        // mode other than CREATIVE.
        if (processable
                && !player.hasSentPayload()
                && player.getPlayer().get().getGameMode() != GameMode.CREATIVE) {
            // rimuovi tutto l'NBT
            for (String key : nbt.getTags().keySet().toArray(new String[0])) {
                nbt.removeTag(key);
            }
            // The emptied compound stays on the stack, so CHANGE is returned without calling
            // setNBT.
            return CheckResult.CHANGE;
        }

        // Items without this decrypted key are allowed untouched; everything below runs only for
        // items carrying it.
        if (!nbt.getTags().containsKey(stringSite6(18441, seed ^ 0x4627f909e12339dbL))) {
            return CheckResult.ALLOW;
        }

        // defaults to the item type, overridden by the boolean tag when present
        boolean written = type == ItemTypes.WRITTEN_BOOK;
        // stringSite7, 8 and 9 get identical arguments, so they resolve to the same table index
        // and stringCache entry. The tag tested, read and reported is therefore one name. For
        // example, a WRITABLE_BOOK carrying the tag as true ends up with written set to true.
        if (nbt.getTags().containsKey(stringSite7(9530, seed ^ 0x2dac7a04863954efL))) {
            written = nbt.getBoolean(stringSite8(9530, seed ^ 0x2dac7a04863954efL));
        }
        // Denies a stack tagged as written whose actual type is not WRITTEN_BOOK, reporting the
        // tag value and the type name. Nothing else is checked for such an item.
        if (removeOversized && written && type != ItemTypes.WRITTEN_BOOK) {
            handleViolation(
                    new Object[] {
                        flagKey,
                        event,
                        new FlagInfo[] {
                            FlagInfo.of(stringSite9(9530, seed ^ 0x2dac7a04863954efL), true),
                            FlagInfo.of(stringSite10(7326, seed ^ 0x36700b831cb06d41L), type.getName())
                        }
                    });
            return CheckResult.DENY;
        }

        // stringSite11, 12, 16 and 22 all get (21443, same seed), so the list is read, reported
        // and written back under one tag name.
        NBTList<NBTString> tagList =
                nbt.getStringListTagOrNull(
                        stringSite11(21443, seed ^ 0x52fe233d11f4a219L));
        // Without that list there is nothing to rebuild, so the stack passes as it is.
        if (tagList == null) {
            return CheckResult.ALLOW;
        }
        // A fresh list is filled entry by entry instead of editing tagList, and it replaces the
        // old list only after every entry is processed.
        NBTList<NBTString> newList = new NBTList<>(NBTType.STRING);
        for (int i = 0; i < tagList.size(); ++i) {
            String value = tagList.getTag(i).getValue();
            byte[] bytes = value.getBytes();
            // size counts bytes, not chars, so multi-byte characters weigh more; in UTF-8, "é"
            // adds 2.
            int size = bytes.length;

            // An entry over the byte limit takes this branch only, so its separator count is never
            // checked.
            if (size > maxTagLength) {
                if (trimTags) {
                    // The cut applies even when the entry is not flagged below, i.e. for written
                    // items under the larger limit.
                    value = new String(bytes, 0, maxTagLength);
                }
                // For example, with maxTagLength 100 and factor 3, a 250-byte entry on a written
                // item is cut but not flagged, a 301-byte one is flagged, and on an unwritten item
                // any entry over 100 bytes is flagged.
                if (!written || size > maxTagLength * maxTotalLengthFactor) {
                    handleViolation(
                            new Object[] {
                                flagKey,
                                event,
                                new FlagInfo[] {
                                    FlagInfo.of(
                                            stringSite12(21443, seed ^ 0x52fe233d11f4a219L),
                                            tagList.size()),
                                    FlagInfo.of(
                                            stringSite13(6316, seed ^ 0x5df66d8ee18f697bL), i),
                                    FlagInfo.of(
                                            stringSite14(5222, seed ^ 0x3b55e3a75fb765b6L), size)
                                }
                            });
                }
            } else {
                // Counts non-overlapping occurrences of a decrypted separator string.
                // StringUtils.countMatches returns 0 for an empty value.
                int lines =
                        StringUtils.countMatches(value, stringSite15(715, seed ^ 0x2279327fd52e7313L));

                // For example, with maxTagCount 14, an entry holding the separator 15 times is
                // flagged, and 14 times passes.
                if (lines > maxTagCount) {
                    if (trimTags) {
                        // The entry becomes empty rather than being dropped, so list positions and
                        // the reported index i stay aligned with the original list.
                        value = "";
                    }
                    handleViolation(
                            new Object[] {
                                flagKey,
                                event,
                                new FlagInfo[] {
                                    FlagInfo.of(
                                            stringSite16(21443, seed ^ 0x52fe233d11f4a219L), tagList.size()),
                                    FlagInfo.of(stringSite17(3809, seed ^ 0x24b6b9227562ff37L), i),
                                    FlagInfo.of(stringSite18(2540, seed ^ 0x9d3cc0a6a56f838L), size),
                                    FlagInfo.of(stringSite19(27859, seed ^ 0x52925d4b05329d00L), lines)
                                }
                            });
                }
            }

            // Every entry, changed or not, has one character swapped for another before it is
            // added. Both characters come from int sites 20 and 21, narrowed to char.
            newList.addTag(
                    new NBTString(
                            value.replace(
                                    (char) intSite20(28535, seed ^ 0x6d462733ed9648a7L),
                                    (char) intSite21(6270, seed ^ 0x643503cb60c0bfafL))));
        }
        // setTag replaces the original list under the same name it was read from.
        nbt.setTag(
                stringSite22(21443, seed ^ 0x52fe233d11f4a219L), newList);
        // The compound was modified in place, and setNBT stores it back on the stack before CHANGE
        // is returned.
        data.setNBT(nbt);
        return CheckResult.CHANGE;
    }

    /**
     * Expects args as [ProtocolPlayer, Long, ItemStackDecodeEvent]. After checkItem also applies
     * seed10, the effective seed is args[1] ^ 0x55a74a0e6f1b ^ seed10.
     */
    @Override
    public CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long seed = (Long) args[1];
        Object item = args[2];
        long itemSeed = seed ^ 0x55a74a0e6f1bL;
        ItemStackDecodeEvent data = (ItemStackDecodeEvent) item;
        return checkItem(new Object[] {player, itemSeed, data});
    }

    /**
     * Static flag shared by all instances: the static initializer sets it to false, and only
     * setGuardActive changes it afterwards.
     */
    private static boolean debug = false;

    /**
     * A value set here affects any later loadOptions call on any instance.
     */
    public static void setGuardActive(boolean i) {
        debug = i;
    }

    /**
     * loadOptions calls FlowGuard.trip when this returns true.
     */
    public static boolean canRun() {
        return debug;
    }

    /**
     * Plain negation of canRun.
     */
    public static boolean isGuardActive() {
        return !canRun();
    }

    // ═══════ String encryption (DES/CBC) ═══════

    private static final long seed10 = (((29791087677183L + 1) << 1) >>> 1);

    /**
     * Per-thread cipher objects for decryptString, keyed by Thread id, holding [Cipher,
     * SecretKeyFactory, IvParameterSpec].
     */
    private static final Map cipherCache = new HashMap(13);
    /**
     * Ciphertext strings filled by the static initializer; decryptString indexes this array with
     * its derived key.
     */
    private static final String[] strings;
    /**
     * Decrypted text at the same indexes as strings; a null slot means that index has not been
     * decrypted yet.
     */
    private static final String[] stringCache;
    /**
     * Per-thread cipher objects for decryptInt, laid out like cipherCache but using NoPadding.
     */
    private static final Map intCipherCache;
    /**
     * Encoded 64-bit values filled by the static initializer and indexed by decryptInt's derived
     * key.
     */
    private static final long[] keys;
    /**
     * Decrypted ints at the same indexes as keys, boxed so null marks an index not yet computed.
     */
    private static final Integer[] intCache;

    static {
        // Builds the two string tables and the key table before any site can be used. A failure
        // here escapes as ExceptionInInitializerError, unless it is already an Error, and leaves
        // the class unusable.
        try {
            setGuardActive(false);
            // seed10 itself is 29791087677184, because the shift left then unsigned shift right
            // restores the small positive value; desKey is that value XORed with a constant.
            long desKey = seed10 ^ 0x475db32c18feL;

            // decrypt the packed string table, two packed parts of length-prefixed segments
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            // The DES key bytes are desKey in big-endian order: byte i takes bits 63-8i down to
            // 56-8i, so 0x0102030405060708 yields 01 02 ... 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decrypted = new String[16];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            // The first segment length comes from this char literal used as the number 48; each
            // later segment is preceded by one char holding its length.
            int segmentLength = '0';
            int pos = -1;
            boolean secondPart = false;
            while (true) {
                // Because ++pos runs before pos + segmentLength is evaluated, the segment spans
                // [pos, pos + segmentLength). The ++pos also steps over the length char read on
                // the previous pass.
                String segment = packed.substring(++pos, pos + segmentLength);
                // ISO-8859-1 maps each char 0-255 to exactly one byte, so the string carries raw
                // ciphertext bytes. The decrypted text is interned.
                decrypted[count++] = decodeBytes(cipher.doFinal(segment.getBytes("ISO-8859-1"))).intern();
                // If input remains, the char at pos is the next segment's length; otherwise the
                // current part is finished.
                if ((pos += segmentLength) < packedLength) {
                    segmentLength = packed.charAt(pos);
                    continue;
                }
                // After the second part ends, the loop exits; decrypted entries keep their order
                // across both parts.
                if (secondPart) {
                    break;
                }
                secondPart = true;
                packed = "";
                packedLength = "".length();
                // The second part's first segment length is the char literal ' ', i.e. 32.
                segmentLength = ' ';
                pos = -1;
            }
            strings = decrypted;
            stringCache = new String[16];
            intCipherCache = new HashMap<>(13);

            // decrypt the integer keys, 8 bytes each
            Cipher intCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory intFactory = SecretKeyFactory.getInstance("DES");
            byte[] intKeyBytes = new byte[8];
            intKeyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                intKeyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            intCipher.init(2, intFactory.generateSecret(new DESKeySpec(intKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            long[] decodedKeys = new long[2];
            int keyCount = 0;
            String packedKeys = "";
            int packedKeysLength = "".length();
            int offset = 0;
            // Walks the packed key text in 8-char chunks, one decoded long per chunk, in order.
            do {
                int start = offset;
                offset += 8;
                byte[] chunk = packedKeys.substring(start, offset).getBytes("ISO-8859-1");
                int index = keyCount++;
                long packedValue = (chunk[0] & 0xffL) << 56 | (chunk[1] & 0xffL) << 48
                        | (chunk[2] & 0xffL) << 40 | (chunk[3] & 0xffL) << 32
                        | (chunk[4] & 0xffL) << 24 | (chunk[5] & 0xffL) << 16
                        | (chunk[6] & 0xffL) << 8 | chunk[7] & 0xffL;
                byte[] plain = intCipher.doFinal(new byte[] {});
                // The eight plaintext bytes are combined big-endian into one long.
                decodedKeys[index] = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                        | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                        | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
            } while (offset < packedKeysLength);
            keys = decodedKeys;
            intCache = new Integer[2];
        } catch (Throwable throwable) {
            // rethrowUnchecked lets checked exceptions leave the initializer without wrapping.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Decodes bytes in a UTF-8-like way. Bytes below 192 are copied as chars, 192-223 starts a
     * two-byte char, and 224 or above starts a three-byte char when two bytes remain. For example,
     * 0xC3 0xA9 gives (3 << 6) | 41 = 233.
     */
    private static String decodeBytes(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int v = 0; v < length; v++) {
            int iv = bytes[v] & 0xff;

            if (iv < 192) chars[count++] = (char) iv;
            else if (iv < 224) chars[count++] = (char) ((iv & 0x1f) << 6 | bytes[++v] & 0x3f);
            else if (v < length - 2) {
                char c1 = (char) ((iv & 0x0f) << 12 | (bytes[++v] & 0x3f) << 6 | (bytes[++v] & 0x3f));
                chars[count++] = c1;
            }
        }
        // Only the count chars actually written are used, since multi-byte sequences produce fewer
        // chars than bytes.
        String result = new String(chars, 0, count);
        return result;
    }

    /**
     * Returns the text at the index derived from key and seed. The seed also supplies the DES key,
     * so both arguments must match what the table entry was built with.
     */
    private static String decryptString(int key, long seed) {
        try {
            // The index mixes the low 15 bits of seed with a fixed constant; for example, key
            // 0x1b93 with those bits zero gives 0x1b93 ^ 0x1b9a = 9.
            key = key ^ (int) (seed & 0x7fffL) ^ 0x1b9a;
            // Once a slot is filled, later calls return it without using seed, so the first
            // successful call fixes the text for that index.
            if (stringCache[key] == null) {
                Object[] objs = null;
                try {
                    // Cipher objects are kept per thread because a Cipher instance holds state
                    // between init and doFinal.
                    Long id = Thread.currentThread().getId();
                    objs = (Object[]) cipherCache.get(id);
                    if (objs == null) {
                        objs = new Object[3];
                        objs[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        objs[1] = SecretKeyFactory.getInstance("DES");
                        objs[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(id, objs);
                    }
                } catch (Exception e) {
                    // Provider lookup failures are wrapped in an unchecked exception with an empty
                    // message.
                    throw new RuntimeException("", e);
                }
                // Same big-endian byte layout as the static initializer, taken from seed instead
                // of desKey.
                byte[] k = new byte[8];
                k[0] = (byte) (int) (seed >>> 56);

                for (int i = 1; i < 8; ++i) {
                    k[i] = (byte) ((int) (seed << i * 8 >>> 56));
                }

                DESKeySpec dks = new DESKeySpec(k);
                SecretKey skey = ((SecretKeyFactory) objs[1]).generateSecret(dks);
                ((Cipher) objs[0]).init(2, skey, (IvParameterSpec) objs[2]);
                byte[] encrypted = strings[key].getBytes("ISO-8859-1");

                // Decrypts the ISO-8859-1 bytes of the table entry and decodes the result before
                // caching it.
                stringCache[key] = decodeBytes(((Cipher) objs[0]).doFinal(encrypted));
            }

            return stringCache[key];
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Initial target of a string site: it decrypts once, then rebinds the site to a constant that
     * ignores its (int, long) arguments. Every later call through the site skips decryption; this
     * first call gets str directly.
     */
    private static Object bootstrapString(
            MethodHandles.Lookup lookup, MutableCallSite cs, String name, Object[] params) {
        String str =
                decryptString(((Integer) params[0]).intValue(), ((Long) params[1]).longValue());
        cs.setTarget(
                MethodHandles.dropArguments(
                        MethodHandles.constant(String.class, str), 0, int.class, long.class));
        return str;
    }

    /**
     * Creates the site with bootstrapString as its first target, with lookup, site and name
     * pre-bound and the call's arguments collected into an Object[]. explicitCastArguments adapts
     * the Object result to the site's declared return type.
     */
    private static CallSite bootstrapCallSite(
            MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle btstrpMtd =
                    MethodHandles.insertArguments(
                            stringBootstrapHandle().asCollector(Object[].class, type.parameterCount()),
                            0, lookup, site, name);
            site.setTarget(MethodHandles.explicitCastArguments(btstrpMtd, type));
            return site;
        } catch (Exception e) {
            // The message carries the site name and type to help tell failing sites apart.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    // ═══════ Integer decryption (DES/CBC/NoPadding) ═══════

    private static int decryptInt(int key, long seed) {
        // Same index scheme as decryptString but with a different constant; the index selects both
        // the keys entry and the intCache slot.
        key = key ^ (int) (seed & 0x7fffL) ^ 0x4d95;
        if (intCache[key] == null) {
            byte[] keyBytes = new byte[] {};
            long encoded = keys[key];
            byte[] encodedBytes = new byte[] {};
            Long id = Thread.currentThread().getId();
            // Looks up this thread's NoPadding cipher objects, creating and storing them on first
            // use.
            Object[] objs = (Object[]) intCipherCache.get(id);

            byte[] byteArr = null;
            try {
                if (objs == null) {
                    objs = new Object[3];
                    objs[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    objs[1] = SecretKeyFactory.getInstance("DES");
                    objs[2] = new IvParameterSpec(new byte[8]);
                    intCipherCache.put(id, objs);
                }

                DESKeySpec dks = new DESKeySpec(keyBytes);
                SecretKey skey = ((SecretKeyFactory) objs[1]).generateSecret(dks);
                ((Cipher) objs[0]).init(2, skey, (IvParameterSpec) objs[2]);
                byteArr = ((Cipher) objs[0]).doFinal(encodedBytes);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }

            // Only the low four bytes of the 8-byte block form the result, big-endian; for
            // example, bytes 4-7 of 00 00 00 2A give 42.
            intCache[key] = ((byteArr[4] & 0xff) << 24)
                    | ((byteArr[5] & 0xff) << 16)
                    | ((byteArr[6] & 0xff) << 8)
                    | (byteArr[7] & 0xff);
        }
        // Unboxes the cached Integer; once filled, this slot is returned for any later seed.
        return intCache[key];
    }

    /**
     * Int counterpart of bootstrapString: it decrypts once, then rebinds the site to an int
     * constant, with the two call arguments dropped.
     */
    private static int bootstrapInt(
            MethodHandles.Lookup lookup, MutableCallSite cs, String name, Object[] params) {
        int val =
                decryptInt(((Integer) params[0]).intValue(), ((Long) params[1]).longValue());
        cs.setTarget(
                MethodHandles.dropArguments(
                        MethodHandles.constant(int.class, Integer.valueOf(val)), 0, int.class, long.class));
        return val;
    }

    /**
     * Same construction as bootstrapCallSite, but its first target is bootstrapInt.
     */
    private static CallSite bootstrapIntCallSite(
            MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle btstrpMtd =
                    MethodHandles.insertArguments(
                            intBootstrapHandle().asCollector(Object[].class, type.parameterCount()),
                            0, lookup, site, name);
            site.setTarget(MethodHandles.explicitCastArguments(btstrpMtd, type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Generic throw trick: because of erasure the cast is unchecked, so the original throwable
     * propagates unchanged. Returning RuntimeException lets callers write throw
     * rethrowUnchecked(t).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
      throw (T) t;
    }

/**
 * Owns slot 0 of CallLinkage.cells. The first call links a CallSite through callSiteHandle and
 * stores it. A LinkageError from linking is stored too, so linkage.get() throws it again on each
 * later call.
 */
private static String stringSite0(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(0);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
0,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(0, null, error);
}
}
try {
// invokeExact needs the call shape to match the site type (int, long) -> String exactly, hence the
// exact argument types and the String cast.
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

/**
 * Slot 1 caches the handle used to create string sites. A reflective failure is turned into a
 * LinkageError by CallLinkage.failure before it is stored.
 */
private static MethodHandle callSiteHandle() {
CallLinkage linkage = CallLinkage.cells.get(1);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
1,
MethodHandles.lookup()
.findStatic(BookNbtCheck.class, "", callSiteBootstrapType()),
null);
} catch (ReflectiveOperationException error) {
linkage = CallLinkage.keep(1, null, CallLinkage.failure(error));
} catch (LinkageError error) {
linkage = CallLinkage.keep(1, null, error);
}
}
return (MethodHandle) linkage.get();
}

/**
 * Signature of a call-site factory: (Lookup, String, MethodType) -> CallSite, the same shape as
 * bootstrapCallSite.
 */
private static MethodType callSiteBootstrapType() {
return MethodType.methodType(
CallSite.class,
new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
}

/**
 * Type checked against the linked site's target in CallLinkage.site and required by invokeExact in
 * each string site.
 */
private static MethodType stringSiteType() {
return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
}

/**
 * Same pattern as stringSite0, with slot 2; loadOptions uses it for the maxTagLength path segment.
 */
private static String stringSite1(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(2);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
2,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(2, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

private static String stringSite2(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(3);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
3,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(3, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

private static String stringSite3(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(4);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
4,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(4, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

/**
 * Slot 5; the string read here becomes the config path segment for trimTags.
 */
private static String stringSite4(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(5);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
5,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(5, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

private static String stringSite5(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(6);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
6,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(6, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

/**
 * Slot 7; it supplies the key that checkItem requires before any list processing.
 */
private static String stringSite6(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(7);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
7,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(7, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

private static String stringSite7(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(8);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
8,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(8, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

private static String stringSite8(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(9);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
9,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(9, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

/**
 * Slot 10; its arguments equal those of stringSite7 and stringSite8, so it reports the same tag
 * name that was tested.
 */
private static String stringSite9(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(10);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
10,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(10, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

private static String stringSite10(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(11);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
11,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(11, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

/**
 * Slot 12; it resolves the list tag name that checkItem reads.
 */
private static String stringSite11(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(12);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
12,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(12, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

private static String stringSite12(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(13);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
13,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(13, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

private static String stringSite13(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(14);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
14,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(14, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

private static String stringSite14(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(15);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
15,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(15, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

/**
 * Slot 16; it resolves the separator counted against maxTagCount.
 */
private static String stringSite15(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(16);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
16,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(16, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

private static String stringSite16(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(17);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
17,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(17, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

private static String stringSite17(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(18);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
18,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(18, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

private static String stringSite18(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(19);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
19,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(19, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

private static String stringSite19(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(20);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
20,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(20, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

/**
 * Slot 21; it links through intCallSiteHandle with intSiteType, so invokeExact must return int.
 * The value is the character being replaced in each entry.
 */
private static int intSite20(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(21);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
21,
CallLinkage.site(
intCallSiteHandle(), MethodHandles.lookup(), "", intSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(21, null, error);
}
}
try {
return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

/**
 * Slot 22 caches the factory handle for int sites, with the same error mapping as callSiteHandle.
 */
private static MethodHandle intCallSiteHandle() {
CallLinkage linkage = CallLinkage.cells.get(22);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
22,
MethodHandles.lookup()
.findStatic(BookNbtCheck.class, "", callSiteBootstrapType()),
null);
} catch (ReflectiveOperationException error) {
linkage = CallLinkage.keep(22, null, CallLinkage.failure(error));
} catch (LinkageError error) {
linkage = CallLinkage.keep(22, null, error);
}
}
return (MethodHandle) linkage.get();
}

/**
 * Type (int, long) -> int, which int sites must match exactly.
 */
private static MethodType intSiteType() {
return MethodType.methodType(int.class, new Class<?>[] {int.class, long.class});
}

/**
 * Slot 23; it supplies the replacement character for intSite20's character.
 */
private static int intSite21(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(23);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
23,
CallLinkage.site(
intCallSiteHandle(), MethodHandles.lookup(), "", intSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(23, null, error);
}
}
try {
return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

/**
 * Slot 24; it shares stringSite11's arguments, so the rebuilt list is stored under the name it was
 * read from.
 */
private static String stringSite22(int arg0, long arg1) {
CallLinkage linkage = CallLinkage.cells.get(24);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
24,
CallLinkage.site(
callSiteHandle(), MethodHandles.lookup(), "", stringSiteType()),
null);
} catch (LinkageError error) {
linkage = CallLinkage.keep(24, null, error);
}
}
try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable throwable) {
throw CallLinkage.pass(throwable);
}
}

/**
 * Slot 25 caches the handle to bootstrapString used by bootstrapCallSite.
 */
private static MethodHandle stringBootstrapHandle() {
CallLinkage linkage = CallLinkage.cells.get(25);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
25,
MethodHandles.lookup()
.findStatic(BookNbtCheck.class, "", stringBootstrapType()),
null);
} catch (ReflectiveOperationException error) {
linkage = CallLinkage.keep(25, null, CallLinkage.failure(error));
} catch (LinkageError error) {
linkage = CallLinkage.keep(25, null, error);
}
}
return (MethodHandle) linkage.get();
}

/**
 * Matches bootstrapString: Lookup, site and name come first, then the collected call arguments.
 */
private static MethodType stringBootstrapType() {
return MethodType.methodType(
Object.class,
new Class<?>[] {
MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class
});
}

/**
 * Slot 26 caches the handle to bootstrapInt used by bootstrapIntCallSite.
 */
private static MethodHandle intBootstrapHandle() {
CallLinkage linkage = CallLinkage.cells.get(26);
if (linkage == null) {
try {
linkage =
CallLinkage.keep(
26,
MethodHandles.lookup()
.findStatic(BookNbtCheck.class, "", intBootstrapType()),
null);
} catch (ReflectiveOperationException error) {
linkage = CallLinkage.keep(26, null, CallLinkage.failure(error));
} catch (LinkageError error) {
linkage = CallLinkage.keep(26, null, error);
}
}
return (MethodHandle) linkage.get();
}

private static MethodType intBootstrapType() {
return MethodType.methodType(
int.class,
new Class<?>[] {
MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class
});
}

/**
 * One immutable record per slot, holding either the linked value or the LinkageError from linking.
 * The 27 slots are each used by exactly one helper above.
 */
private static final class CallLinkage {
/**
 * Written at most once per slot through compareAndSet, so all threads end up seeing the same
 * record.
 */
static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(27);

final Object value;
final LinkageError error;

CallLinkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

/**
 * If another thread stored first, the passed record is discarded and the stored one is returned.
 * When threads race, every one of them uses the winner.
 */
static CallLinkage keep(int slot, Object value, LinkageError error) {
cells.compareAndSet(slot, null, new CallLinkage(value, error));
return cells.get(slot);
}

/**
 * A stored error is rethrown on every access instead of retrying the link.
 */
Object get() {
if (error != null) {
throw error;
}
return value;
}

/**
 * Calls the factory with (lookup, name, type). It accepts only a CallSite whose target type equals
 * args[2], the requested MethodType. Errors pass through, and any other throwable is wrapped in
 * BootstrapMethodError.
 */
static Object site(MethodHandle bootstrap, Object... args) {
try {
Object result = bootstrap.invokeWithArguments(args);
if (!(result instanceof CallSite)) {
throw new ClassCastException();
}
if (!((CallSite) result).getTarget().type().equals(args[2])) {
throw new WrongMethodTypeException();
}
return result;
} catch (Error error) {
throw error;
} catch (Throwable throwable) {
throw new BootstrapMethodError(throwable);
}
}

/**
 * Requires a handle of at least two parameters starting with Lookup. Its result is passed through
 * an identity handle for the class in args[2], which converts it to that type.
 */
static Object constant(MethodHandle bootstrap, Object... args) {
try {
if (bootstrap.type().parameterCount() < 2
|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}
return MethodHandles.identity((Class<?>) args[2])
.invoke(bootstrap.invokeWithArguments(args));
} catch (Error error) {
throw error;
} catch (Throwable throwable) {
throw new BootstrapMethodError(throwable);
}
}

/**
 * Maps a reflective exception to the matching LinkageError; a cause that is already a LinkageError
 * is returned as it is. For example, NoSuchMethodException becomes NoSuchMethodError with the same
 * message.
 */
static LinkageError failure(ReflectiveOperationException error) {
if (error.getCause() instanceof LinkageError) {
return (LinkageError) error.getCause();
}
// IncompatibleClassChangeError is the fallback; the checks below replace it when the exception
// type is more specific.
LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
if (error instanceof IllegalAccessException) {
mapped = new IllegalAccessError(error.getMessage());
}
if (error instanceof NoSuchMethodException) {
mapped = new NoSuchMethodError(error.getMessage());
}
if (error instanceof NoSuchFieldException) {
mapped = new NoSuchFieldError(error.getMessage());
}
// The cause is the original exception's cause when it has one, else the exception itself.
mapped.initCause(error.getCause() == null ? error : error.getCause());
return mapped;
}

/**
 * Same unchecked throw as rethrowUnchecked, so helper failures surface with their original type.
 */
static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
throw (T) throwable;
}
}
}
