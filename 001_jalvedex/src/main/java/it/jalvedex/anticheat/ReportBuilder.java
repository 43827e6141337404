/*
 * Builds colored chat reports from per-name bounds, indexed snapshots, per-name values and a
 * position snapshot, using ChatColor codes and text fragments that are DES-decrypted at run time.
 * The static initializer fills the ciphertext table, two 64-bit words, the bar limit and the five
 * names the report methods walk through, in an order that later steps depend on. Public report
 * methods take their inputs packed in an Object array holding a long. That long is XORed with seed
 * and then with per-call constants to form each fragment's index and key. Every decryptText helper
 * links its own call site once through CallSiteLinkage. The first call decrypts and caches the
 * fragment, then rewires the site to return it as a constant.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.ChatColor;

public class ReportBuilder {
    /**
     * Five names decrypted in the static block; both report methods iterate them in list order,
     * writing one stats line per name on their main path. Arrays.asList gives a fixed-size list,
     * so add and remove throw.
     */
    public static final List<String> playerNames;
    /**
     * Set once from the first int call site during static setup, which can only run after wordKeys
     * and hashCache have been assigned.
     */
    private static final int decodedNumber;
    /**
     * Read from the plugin's messages holder at construction; opens each report header and some
     * section lines.
     */
    private final String prefix;
    /**
     * Read from getModuleName at construction; appended at the start of every stats line and
     * inside the report headers.
     */
    private final String suffix;
    /**
     * Base value XORed with each incoming long key; seed XOR a constant is also the DES key for
     * the static tables.
     */
    private static final long seed;
    /**
     * Ciphertext strings, one per slot, filled by the static block; decryptString picks the slot
     * from its index and key arguments.
     */
    private static final String[] encryptedStrings;
    /**
     * Plaintext cache parallel to encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Per-thread padded-cipher state keyed by thread id; each value is an array of Cipher,
     * SecretKeyFactory and zero IV, in that order.
     */
    private static final Map cipherCache;
    /**
     * Two longs decoded in the static block, indexed by the slot decryptInt computes.
     */
    private static final long[] wordKeys;
    /**
     * Caches decryptInt results per slot; the array has only slots 0 and 1, so the computed slot
     * must be one of those.
     */
    private static final Integer[] hashCache;
    /**
     * Same layout as cipherCache but holding DES/CBC/NoPadding ciphers for decryptInt.
     */
    private static final Map cipherCacheNoPad;
    /**
     * Upper clamp for the number of filled bars in buildBar, decoded from an 8-byte block during
     * static setup.
     */
    private static final long barLimit;

    // Fills the encrypted string and number tables used by the call sites below.
    static {
        // Any failure, checked or not, leaves through rethrow at the end, so class initialization
        // fails as a whole rather than leaving final fields unset.
        try {
            // The key derived on the next line is the DES key for all three static decryptions
            // below.
            seed = 89931801117520L;
            long key = seed ^ 0x553dacff7fcdL;
            cipherCache = new HashMap<>(13);
            Cipher stringCipher;
            // Mode 2 passed to init is Cipher.DECRYPT_MODE; PKCS5 padding lets each piece decrypt
            // to any length.
            Cipher cipher = stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // The eight key bytes are the long split big-endian, byte 0 holding bits 63 to 56.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                // Shifting left by 8k and then right by 56 isolates byte k; for k = 1, key << 8
                // >>> 56 yields bits 55 to 48.
                keyBytes[k] = (byte) (int) (key << k * 8 >>> 56);
            }
            // Decrypt mode with an all-zero IV; decryptString later uses the same key layout and
            // IV, so both paths read the same ciphertext format.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Holds 49 entries, matching decryptedStrings; count advances once per decrypted piece
            // across both data streams.
            String[] strings = new String[49];
            int count = 0;
            String data = "";
            // length bounds the current stream and pos walks through it.
            int length = ""
                    .length();
            // The first piece's length is the char value of '@', which is 64; each later piece's
            // length is the single character stored just before it.
            char chunk = '@';
            // Starts at -1 so the increment at the top of the loop lands on index 0.
            int pos = -1;
            // Restarting outer skips a length character and resets stage for the next piece of the
            // first stream; pieces of the second stream are handled by the inner loop.
            outer: while (true) {
                pos++;
                // First pass: characters 0 to 63. Later passes: chunk characters starting just
                // after the length character.
                String part = data.substring(pos, pos + chunk);
                // stage -1 routes the decoded piece to the default branch; once the inner loop
                // repeats, stage is 0 and pieces go to case 0.
                int stage = -1;
                while (true) {
                    // ISO-8859-1 maps each char from 0 to 255 to one byte, so the string carries
                    // raw ciphertext bytes; interning lets equal fragments share one instance.
                    String decoded = decodeModifiedUtf8(stringCipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        // Handles pieces of the second stream; its last piece also triggers
                        // assignment of every remaining table.
                        case 0:
                            {
                                strings[count++] = decoded;
                                // Moves past the piece just decoded; if the stream continues, the
                                // character at the new position is the next piece's length.
                                if ((pos += chunk) < length) {
                                    chunk = data.charAt(pos);
                                    // Leaves only the switch; the steps after it skip the length
                                    // character and cut the next piece.
                                    break;
                                }
                                // encryptedStrings and decryptedStrings must be assigned before
                                // any decryptText call below, because those calls reach
                                // decryptString.
                                encryptedStrings = strings;
                                decryptedStrings = new String[49];
                                // The thread-id map for decryptInt's ciphers has to exist before
                                // decryptNumber0 runs a few steps later.
                                cipherCacheNoPad = new HashMap<>(13);
                                Cipher wordCipher;
                                // NoPadding, so each 8-byte block decrypts to exactly 8 bytes.
                                Cipher wordInit = wordCipher = Cipher.getInstance("DES/CBC/NoPadding");
                                SecretKeyFactory wordKeyFactory = SecretKeyFactory.getInstance("DES");
                                byte[] wordKeyBytes = new byte[8];
                                // Same big-endian key layout as the string cipher.
                                wordKeyBytes[0] = (byte) (int) (key >>> 56);
                                for (int k = 1; k < 8; k++) {
                                    wordKeyBytes[k] = (byte) (int) (key << k * 8 >>> 56);
                                }
                                wordInit.init(2, wordKeyFactory.generateSecret(new DESKeySpec(wordKeyBytes)),
                                        new IvParameterSpec(new byte[8]));
                                // Two slots, matching hashCache and the slot range decryptInt
                                // accepts.
                                long[] words = new long[2];
                                int wordIndex = 0;
                                String wordData = "";
                                int wordDataLength = "".length();
                                int wordPos = 0;
                                // The do-while runs its body once before testing the length,
                                // stepping 8 characters per block.
                                do {
                                    int start = wordPos;
                                    wordPos += 8;
                                    byte[] chunkBytes = wordData.substring(start, wordPos).getBytes("ISO-8859-1");
                                    int slot = wordIndex++;
                                    // Big-endian packing: chunkBytes[0] becomes the top byte, so
                                    // bytes 01 02 03 04 05 06 07 08 give 0x0102030405060708.
                                    long packed = (chunkBytes[0] & 0xffL) << 56 | (chunkBytes[1] & 0xffL) << 48
                                            | (chunkBytes[2] & 0xffL) << 40 | (chunkBytes[3] & 0xffL) << 32
                                            | (chunkBytes[4] & 0xffL) << 24 | (chunkBytes[5] & 0xffL) << 16
                                            | (chunkBytes[6] & 0xffL) << 8 | chunkBytes[7] & 0xffL;
                                    byte[] plain = wordCipher.doFinal(new byte[]{});
                                    // Stores the decrypted block as a big-endian long in the next
                                    // free slot.
                                    words[slot] = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                                            | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                                            | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
                                } while (wordPos < wordDataLength);
                                // Published before decryptNumber0 so that decryptInt can read it.
                                wordKeys = words;
                                // Must exist before the next line, whose int call site caches its
                                // result here.
                                hashCache = new Integer[2];
                                // First int call site; its linking and bootstrapping all run here,
                                // inside class initialization.
                                decodedNumber = decryptNumber0(3282, key ^ 0x46cf190f4d335075L);
                                Cipher valueCipher;
                                // A third decryption with the same key, yielding the bar limit.
                                Cipher valueInit = valueCipher = Cipher.getInstance("DES/CBC/NoPadding");
                                SecretKeyFactory valueKeyFactory = SecretKeyFactory.getInstance("DES");
                                byte[] valueKeyBytes = new byte[8];
                                valueKeyBytes[0] = (byte) (int) (key >>> 56);
                                for (int k = 1; k < 8; k++) {
                                    valueKeyBytes[k] = (byte) (int) (key << k * 8 >>> 56);
                                }
                                valueInit.init(2, valueKeyFactory.generateSecret(new DESKeySpec(valueKeyBytes)),
                                        new IvParameterSpec(new byte[8]));
                                long reserved = -3122260965644400561L;
                                byte[] valueBytes = valueCipher.doFinal(new byte[]{});
                                // Same big-endian packing as the word table; buildBar clamps its
                                // filled count to this value.
                                barLimit = (valueBytes[0] & 0xffL) << 56 | (valueBytes[1] & 0xffL) << 48 | (valueBytes[2] & 0xffL) << 40
                                        | (valueBytes[3] & 0xffL) << 32 | (valueBytes[4] & 0xffL) << 24 | (valueBytes[5] & 0xffL) << 16
                                        | (valueBytes[6] & 0xffL) << 8 | valueBytes[7] & 0xffL;
                                // Five string call sites, each with its own constant XOR key; each
                                // name is decrypted once and cached, so later reads of playerNames
                                // do no cipher work.
                                playerNames = Arrays.asList(new String[]{decryptText1(1125, 0x222ce7b12b2ca7a3L ^ key),
                                        decryptText2(25272, 0x40831abe86f4c150L ^ key), decryptText3(13105, 0x6e3dcaa25a1590ccL ^ key),
                                        decryptText4(3365, 0x1dcaa407adfaaedcL ^ key), decryptText5(19133, 0x1209bc74485d694eL ^ key)});
                                // Ends initialization; every final static field is assigned by
                                // this point.
                                break outer;
                            }
                        // Handles pieces of the first stream.
                        default:
                            strings[count++] = decoded;
                            if ((pos += chunk) < length) {
                                chunk = data.charAt(pos);
                                // More pieces remain: restarting outer skips the length character
                                // and resets stage to -1.
                                continue outer;
                            }
                            // First stream exhausted: switch to the second stream, whose first
                            // piece is 16 characters long.
                            data = "";
                            length = ""
                                    .length();
                            chunk = '\u0010';
                            pos = -1;
                            break;
                    }
                    // Skips the length character, or after a stream switch moves pos from -1 to 0,
                    // before cutting the next piece.
                    pos++;
                    part = data.substring(pos, pos + chunk);
                    // From here on, decoded pieces go to case 0.
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original Throwable unchanged; from a static initializer, a
            // non-Error throwable reaches the first user of the class as
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Captures prefix and suffix once from the plugin's messages holder; because both fields are
     * final, this instance keeps those two strings even if the holder later returns others.
     */
    public ReportBuilder(LpxPluginImpl plugin) {
        EncryptedStringHolder holder = plugin.getConfigHolder(new Object[0]).getMessages(new Object[0]);
        prefix = holder.getPrefix(new Object[0]);
        suffix = holder.getModuleName(new Object[0]);
    }

    /**
     * Expects args[0] a Long key, args[1] a map from name to Bounds and args[2] a map from Integer
     * index to Snapshot; other types fail with ClassCastException at the casts. Produces a header,
     * one stats line per name, a section header, then one colored line per snapshot in ascending
     * index order, or a gray notice when that map is empty.
     */
    public String buildReport(Object[] args) {
        long key = (Long) args[0];
        Map<String, Bounds> boundsByName = (Map) args[1];
        Map<Integer, Snapshot> snapshots = (Map) args[2];
        // Every fragment below is requested with constant ^ key, so the caller's value selects
        // both the decryptString slot and the DES key; only the value the call sites expect yields
        // valid text.
        key = seed ^ key;
        // appendStats XORs seed in again, so seed cancels and it ends up with the caller's key XOR
        // this constant.
        long statsKey = key ^ 0x6543721984L;
        // Read once and copied to guard; a null marker changes the path through the loops and
        // blocks below.
        String marker = MessageCommand.getKey();
        StringBuilder builder = new StringBuilder();
        String guard = marker;
        builder.append(prefix).append(decryptText7(32457, 0x767d40d55300b272L ^ key)).append(suffix)
                .append(decryptText6(23274, 0x602405fadd129645L ^ key));
        // With a positive derived key and a non-null marker, each name gets a stats line and the
        // loop continues. With a non-positive key or a null marker, it leaves after the first name
        // and skips the two section appends that follow the loop.
        Iterator iterator = playerNames.iterator();
        names: while (true) {
            next: {
                if (iterator.hasNext()) {
                    String name = (String) iterator.next();
                    RuntimeException failure;
                    try {
                        // The label is a fixed fragment followed by the name.
                        String label = decryptText8(26264, 0x3101c89bbf82aa3bL ^ key) + name;
                        // A name missing from the map yields null, which appendStats replaces with
                        // all-zero bounds.
                        Bounds bounds = boundsByName.get(name);
                        // appendStats reads the key at 0, the builder at 1, the label at 2 and the
                        // bounds at 3, so the slots here must keep that order.
                        Object[] statsArgs = new Object[4];
                        statsArgs[3] = bounds;
                        statsArgs[2] = label;
                        statsArgs[1] = builder;
                        statsArgs[0] = statsKey;
                        appendStats(statsArgs);
                    } catch (RuntimeException caught) {
                        failure = caught;
                        // passThrough returns its argument, so this rethrows the same exception
                        // with its original stack trace.
                        throw passThrough(failure);
                    }
                    while (true) {
                        try {
                            if (key <= 0L || guard == null) {
                                break names;
                            }
                            if (guard != null) {
                                continue names;
                            }
                        } catch (RuntimeException caught) {
                            failure = caught;
                            break;
                        }
                        if (key >= 0L) {
                            break next;
                        }
                    }
                    throw passThrough(failure);
                }
            }
            // Reached once the iterator is exhausted; closes the name block and opens the snapshot
            // section.
            builder.append(decryptText9(26448, 0x6e86249e9cb6abf1L ^ key));
            builder.append(prefix).append(decryptText11(10984, 0x567bf5de41a5e657L ^ key)).append(ChatColor.GRAY)
                    .append(decryptText10(13859, 0x3fe9f0e763f9fa97L ^ key));
            break;
        }
        String result;
        RuntimeException error;
        done: {
            build: {
                Map<Integer, Snapshot> entries;
                sort: {
                    RuntimeException failure;
                    fill: {
                        RuntimeException pending;
                        check: {
                            try {
                                // A non-empty map goes straight to sorting; an empty map falls
                                // through to the gray notice.
                                entries = snapshots;
                                if (guard == null) {
                                    break sort;
                                }
                                if (!entries.isEmpty()) {
                                    break fill;
                                }
                            } catch (RuntimeException caught) {
                                try {
                                    throw passThrough(caught);
                                } catch (RuntimeException rethrown) {
                                    pending = rethrown;
                                    break check;
                                }
                            }
                            try {
                                try {
                                    // For an empty snapshot map, a single gray notice replaces the
                                    // entry lines.
                                    builder.append(ChatColor.GRAY).append(decryptText12(29505, 0x760a5af302973ff7L ^ key));
                                    result = guard;
                                    // With a positive derived key, the builder text becomes the
                                    // result; otherwise the value held in guard is returned as it
                                    // is.
                                    if (key > 0L) {
                                        if (result == null) {
                                            break fill;
                                        }
                                        break build;
                                    }
                                    break done;
                                } catch (RuntimeException caught) {
                                    pending = caught;
                                }
                            } catch (RuntimeException caught) {
                                failure = caught;
                                throw passThrough(failure);
                            }
                        }
                        try {
                            throw passThrough(pending);
                        } catch (RuntimeException caught) {
                            failure = caught;
                            throw passThrough(failure);
                        }
                    }
                    try {
                        entries = snapshots;
                        break sort;
                    } catch (RuntimeException caught) {
                        failure = caught;
                    }
                    throw passThrough(failure);
                }
                // Entries are sorted by Integer key ascending, so indexes 3, 1, 2 print as 1, 2,
                // 3; forEach appends to the shared builder in that order.
                entries.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                    // Keys inside the lambda derive from seed alone, so these fragments do not
                    // depend on the caller's key.
                    long entryKey = seed ^ 0x5c072611d900L;
                    long colorKey = entryKey ^ 0x3e184392cfd6L;
                    long barKey = entryKey ^ 0x70c346c2f05bL;
                    int index = (Integer) entry.getKey();
                    Snapshot snapshot = entry.getValue();
                    // getThird drives the line color, the bar length and the first formatted
                    // number.
                    double third = snapshot.getThird(new Object[0]);
                    Object[] colorArgs = new Object[2];
                    colorArgs[1] = third;
                    colorArgs[0] = colorKey;
                    // colorFor reads the key at index 0 and the value at index 1.
                    ChatColor color = colorFor(colorArgs);
                    builder.append(color).append("[").append(index).append(decryptText13(3404, 0x3b4a42a9f0cf0842L ^ entryKey));
                    double barValue = snapshot.getThird(new Object[0]);
                    Object[] barArgs = new Object[2];
                    // buildBar reverses that order, reading the value at 0 and the key at 1.
                    barArgs[1] = barKey;
                    barArgs[0] = barValue;
                    builder.append(buildBar(barArgs));
                    // The color is applied again because buildBar ends in gray; without it, the
                    // number would print gray.
                    builder.append(color)
                            .append(String.format(decryptText14(24286, 0xe1ee51d36ac5bfeL ^ entryKey),
                            Double.valueOf(snapshot.getThird(new Object[0]))));
                    builder.append(String.format(decryptText15(7448, 0x4bbf03c7343c1820L ^ entryKey),
                            Double.valueOf(snapshot.getSecond(new Object[0]) / 1000.0)));
                    builder.append(ChatColor.GRAY).append(decryptText16(29683, 0x60310bcd8558f6c4L ^ entryKey))
                            .append(snapshot.getSize(new Object[0])).append(")");
                    // Uses the same index and key as the fragment before the size, so both resolve
                    // to one decryptString slot and the same text; getFirst is truncated to int,
                    // so 12.9 prints as 12.
                    builder.append(decryptText18(29683, 0x60310bcd8558f6c4L ^ entryKey)).append((int) snapshot.getFirst(new Object[0]))
                            .append(decryptText17(28808, 0x4ed25e6497c175beL ^ entryKey));
                });
            }
            try {
                // The builder text becomes the result.
                result = builder.toString();
            } catch (RuntimeException caught) {
                error = caught;
                throw passThrough(error);
            }
        }
        try {
            // When the derived key is non-negative and PacketWrapper.TY() returns null, the shared
            // MessageCommand key is replaced; later getKey calls in this class read the new value.
            if (key >= 0L && PacketWrapper.TY() == null) {
                MessageCommand.setKey("cSleic");
            }
            return result;
        } catch (RuntimeException caught) {
            error = caught;
        }
        throw passThrough(error);
    }

    /**
     * Takes args[0] an Integer shown in the header, [1] a Long key, [2] a map from name to Bounds,
     * [3] a map from name to Double and [4] a Snapshot. Emits the header, one detailed stats line
     * per name, a closing fragment, and then the block from buildSummary.
     */
    public String buildDetailedReport(Object[] args) {
        int number = (Integer) args[0];
        long key = (Long) args[1];
        Map<String, Bounds> boundsByName = (Map) args[2];
        Map<String, Double> valuesByName = (Map) args[3];
        Snapshot summary = (Snapshot) args[4];
        key = seed ^ key;
        // As in buildReport, seed cancels when the helpers XOR it in again, leaving the caller's
        // key XOR each constant.
        long statsKey = key ^ 0x21755302593fL;
        long summaryKey = key ^ 0x42ac7492597fL;
        StringBuilder builder = new StringBuilder();
        String marker = MessageCommand.getKey();
        // The header is prefix, fragment, number, two fragments, suffix, fragment, gray and a
        // final fragment.
        builder.append(prefix).append(decryptText23(18381, 0xace7cb6b5d7a319L ^ key)).append(number)
                .append(decryptText22(6415, 0x5bd24a0ee5f2fdc3L ^ key)).append(decryptText21(12116, 0x7e5c09c19830cba8L ^ key))
                .append(suffix).append(decryptText20(674, 0x7bd720c1460b6654L ^ key)).append(ChatColor.GRAY)
                .append(decryptText19(17712, 0x5a634d561c4121ceL ^ key));
        Iterator iterator = playerNames.iterator();
        String guard = marker;
        String result;
        // With a non-negative derived key and a non-null marker, every name is visited. A negative
        // key returns the value in guard right after the first name, and a null marker leaves the
        // loop and skips the closing appends.
        names: while (true) {
            next: {
                if (iterator.hasNext()) {
                    String name = (String) iterator.next();
                    RuntimeException failure;
                    try {
                        String label = decryptText24(22277, 0x1cab87ebb2f633f2L ^ key) + name;
                        Bounds bounds = boundsByName.get(name);
                        // A name missing from either map gives null; with a non-null marker,
                        // appendDetailedStats substitutes zero bounds and 0.0.
                        Double value = valuesByName.get(name);
                        // appendDetailedStats reads the key, builder, label, bounds and value at
                        // indexes 0 to 4.
                        Object[] statsArgs = new Object[5];
                        statsArgs[4] = value;
                        statsArgs[3] = bounds;
                        statsArgs[2] = label;
                        statsArgs[1] = builder;
                        statsArgs[0] = statsKey;
                        appendDetailedStats(statsArgs);
                    } catch (RuntimeException caught) {
                        failure = caught;
                        throw passThrough(failure);
                    }
                    while (true) {
                        try {
                            result = guard;
                            if (key < 0L) {
                                return result;
                            }
                            if (result == null) {
                                break names;
                            }
                            if (guard != null) {
                                continue names;
                            }
                        } catch (RuntimeException caught) {
                            failure = caught;
                            break;
                        }
                        if (key >= 0L) {
                            PacketWrapper.JJ(new String[1]);
                            break next;
                        }
                    }
                    throw passThrough(failure);
                }
            }
            builder.append(decryptText25(18129, 0x8c699efb6fa204L ^ key));
            builder.append(prefix).append(decryptText26(17885, 0x15e7704743e5212fL ^ key));
            // buildSummary reads the Snapshot at 0 and the key at 1.
            Object[] summaryArgs = new Object[2];
            summaryArgs[1] = summaryKey;
            summaryArgs[0] = summary;
            builder.append(buildSummary(summaryArgs));
            break;
        }
        result = builder.toString();
        return result;
    }

    /**
     * Takes args[0] a PositionSnapshot or null and args[1] a Long key. A null position yields a
     * one-line red message; otherwise it returns a prefixed header and five gray-label,
     * white-value lines for slot, X, Y, Z and scale.
     */
    public String describeStats(Object[] args) {
        PositionSnapshot position = (PositionSnapshot) args[0];
        long key = (Long) args[1];
        key = seed ^ key;
        try {
            if (position == null) {
                // This early return never creates the builder.
                return ChatColor.RED + decryptText27(15923, 0x939622066cab889L ^ key);
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
        StringBuilder builder = new StringBuilder();
        builder.append(prefix).append(decryptText28(21340, 0x7948e622b47cd5cdL ^ key));
        builder.append(ChatColor.GRAY).append(decryptText29(9110, 0x5bd5e50a9dca250dL ^ key)).append(ChatColor.WHITE)
                .append(position.getSlot(new Object[0])).append("\n");
        // X is cast to int, which truncates toward zero, so -3.7 shows as -3; Y, Z and scale go
        // through format strings instead.
        builder.append(ChatColor.GRAY).append(decryptText30(20070, 0x4778d4fae53bc8ecL ^ key)).append(ChatColor.WHITE)
                .append((int) position.getPosX(new Object[0])).append("\n");
        builder.append(ChatColor.GRAY).append(decryptText32(24440, 0x10a1702a5a8ed9dfL ^ key)).append(ChatColor.WHITE)
                .append(String.format(decryptText31(2997, 0x52152b2452460d20L ^ key), Double.valueOf(position.getPosY(new Object[0]))))
                .append("\n");
        builder.append(ChatColor.GRAY).append(decryptText34(29119, 0x2161affdd0d8f722L ^ key)).append(ChatColor.WHITE)
                .append(String.format(decryptText33(738, 0x1eeffbe0a19b0442L ^ key), Double.valueOf(position.getPosZ(new Object[0]))))
                .append("\n");
        // The last line has no trailing newline, so text a caller appends continues on the scale
        // line.
        builder.append(ChatColor.GRAY).append(decryptText36(17844, 0x3e9bd0f6e4afc301L ^ key)).append(ChatColor.WHITE)
                .append(String.format(decryptText35(30215, 0x313a39177d777098L ^ key), Double.valueOf(position.getScale(new Object[0]))));
        return builder.toString();
    }

    /**
     * Takes args[0] a Snapshot and args[1] a Long key, and produces five gray lines: size, total
     * as an int, average, getSecond and getFourth, the last one without a newline.
     */
    private String buildSummary(Object[] args) {
        Snapshot snapshot = (Snapshot) args[0];
        long key = (Long) args[1];
        key = seed ^ key;
        StringBuilder summary = new StringBuilder();
        int size = snapshot.getSize(new Object[0]);
        // getFirst serves as the total that the average divides.
        double total = snapshot.getFirst(new Object[0]);
        StringBuilder averageLine;
        String averageFormat;
        Object[] formatArgs;
        double average;
        try {
            summary.append(ChatColor.GRAY).append(decryptText37(21786, 0x6f639fa9241d2bfaL ^ key)).append(size).append("\n");
            summary.append(ChatColor.GRAY).append(decryptText38(31663, 0x5cc0fa4472eb8573L ^ key)).append((int) total).append("\n");
            // append returns the same builder, so averageLine is summary itself and the later
            // append continues the same text.
            averageLine = summary.append(ChatColor.GRAY).append(decryptText39(3066, 0x5916d1f392d3f502L ^ key));
            averageFormat = decryptText40(3951, 0x3b005d10a69f18aL ^ key);
            formatArgs = new Object[1];
            // A zero size gives 0.0 instead of dividing; a total of 250 over a size of 4 gives
            // 62.5.
            average = size > 0 ? total / size : 0.0;
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
        // Boxed into a one-element array and passed as String.format's varargs.
        formatArgs[0] = average;
        averageLine.append(String.format(averageFormat, formatArgs)).append("\n");
        summary.append(ChatColor.GRAY).append(decryptText42(24686, 0x304ad593609d1ebbL ^ key))
                .append(String.format(decryptText41(31960, 0x7a6a6f3369a0207L ^ key), Double.valueOf(snapshot.getSecond(new Object[0]))))
                .append("\n");
        summary.append(ChatColor.GRAY).append(decryptText44(11166, 0x5ba2be9dc69ad57aL ^ key))
                .append(String.format(decryptText43(2698, 0x3ba56f06b334f468L ^ key), Double.valueOf(snapshot.getFourth(new Object[0]))));
        return summary.toString();
    }

    /**
     * Takes args[0] a Long key, [1] the StringBuilder to extend, [2] a label and [3] a Bounds or
     * null. Appends suffix, label and a space, then left, top, right and bottom, each preceded by
     * the color colorFor picks for it.
     */
    private void appendStats(Object[] args) {
        long key = (Long) args[0];
        StringBuilder builder = (StringBuilder) args[1];
        String label = (String) args[2];
        Bounds bounds = (Bounds) args[3];
        key = seed ^ key;
        long colorKey = key ^ 0x783d2a77dc92L;
        // A null marker returns before anything is appended.
        String marker = MessageCommand.getKey();
        present: {
            try {
                if (marker == null) {
                    return;
                }
                if (bounds != null) {
                    break present;
                }
            } catch (RuntimeException e) {
                throw passThrough(e);
            }
            // Null bounds print as four zeros, which colorFor always colors green.
            bounds = new Bounds(0.0, 0.0, 0.0, 0.0);
        }
        StringBuilder line = builder.append(suffix).append(label).append(" ");
        double left = bounds.getLeft(new Object[0]);
        Object[] leftArgs = new Object[2];
        leftArgs[1] = left;
        leftArgs[0] = colorKey;
        // Left, top and right use fragments with identical index and key, which resolve to one
        // slot and therefore share one format string.
        StringBuilder afterLeft = line.append(colorFor(leftArgs))
                .append(String.format(decryptText45(3879, 0x1d64ae570e8f994eL ^ key), Double.valueOf(bounds.getLeft(new Object[0]))));
        double top = bounds.getTop(new Object[0]);
        Object[] topArgs = new Object[2];
        topArgs[1] = top;
        topArgs[0] = colorKey;
        StringBuilder afterTop = afterLeft.append(colorFor(topArgs))
                .append(String.format(decryptText46(3879, 0x1d64ae570e8f994eL ^ key), Double.valueOf(bounds.getTop(new Object[0]))));
        double right = bounds.getRight(new Object[0]);
        Object[] rightArgs = new Object[2];
        rightArgs[1] = right;
        rightArgs[0] = colorKey;
        StringBuilder afterRight = afterTop.append(colorFor(rightArgs))
                .append(String.format(decryptText47(3879, 0x1d64ae570e8f994eL ^ key), Double.valueOf(bounds.getRight(new Object[0]))));
        double bottom = bounds.getBottom(new Object[0]);
        Object[] bottomArgs = new Object[2];
        bottomArgs[1] = bottom;
        bottomArgs[0] = colorKey;
        // The bottom value uses a format fragment with its own index and key.
        afterRight.append(colorFor(bottomArgs))
                .append(String.format(decryptText48(14676, 0x7d87910e369caf39L ^ key), Double.valueOf(bounds.getBottom(new Object[0]))));
    }

    /**
     * Takes the same inputs as appendStats plus args[4], a Double or null. With a non-null marker,
     * null bounds become all zeros and a null value becomes 0.0. The line then gets the four
     * colored bounds and, in gray, the value truncated to int.
     */
    private void appendDetailedStats(Object[] args) {
        long key = (Long) args[0];
        StringBuilder builder = (StringBuilder) args[1];
        String label = (String) args[2];
        Bounds bounds = (Bounds) args[3];
        Double value = (Double) args[4];
        key = seed ^ key;
        long colorKey = key ^ 0x86340a6344fL;
        String marker = MessageCommand.getKey();
        boundsReady: {
            Bounds current;
            boundsFallback: {
                RuntimeException failure;
                try {
                    current = bounds;
                    // A null marker keeps the given bounds as they are, null or not.
                    if (marker == null) {
                        break boundsFallback;
                    }
                    if (current != null) {
                        break boundsReady;
                    }
                } catch (RuntimeException caught) {
                    try {
                        throw passThrough(caught);
                    } catch (RuntimeException rethrown) {
                        failure = rethrown;
                        throw passThrough(failure);
                    }
                }
                try {
                    // Zero bounds stand in for a name missing from the bounds map.
                    current = new Bounds(0.0, 0.0, 0.0, 0.0);
                    break boundsFallback;
                } catch (RuntimeException caught) {
                    failure = caught;
                }
                throw passThrough(failure);
            }
            bounds = current;
        }
        valueReady: {
            Double current;
            valueFallback: {
                RuntimeException failure;
                try {
                    current = value;
                    if (marker == null) {
                        break valueFallback;
                    }
                    if (current != null) {
                        break valueReady;
                    }
                } catch (RuntimeException caught) {
                    try {
                        throw passThrough(caught);
                    } catch (RuntimeException rethrown) {
                        failure = rethrown;
                        throw passThrough(failure);
                    }
                }
                try {
                    // A missing value prints as 0.
                    current = 0.0;
                    break valueFallback;
                } catch (RuntimeException caught) {
                    failure = caught;
                }
                throw passThrough(failure);
            }
            value = current;
        }
        StringBuilder line = builder.append(suffix).append(label).append(" ");
        double left = bounds.getLeft(new Object[0]);
        Object[] leftArgs = new Object[2];
        leftArgs[1] = left;
        leftArgs[0] = colorKey;
        // Left uses its own format fragment; top and right share an index and key, so they resolve
        // to the same slot and text.
        StringBuilder afterLeft = line.append(colorFor(leftArgs))
                .append(String.format(decryptText49(95, 0x3fc91606205ffeecL ^ key), Double.valueOf(bounds.getLeft(new Object[0]))));
        double top = bounds.getTop(new Object[0]);
        Object[] topArgs = new Object[2];
        topArgs[1] = top;
        topArgs[0] = colorKey;
        StringBuilder afterTop = afterLeft.append(colorFor(topArgs))
                .append(String.format(decryptText50(3879, 0x1d64de09645e7193L ^ key), Double.valueOf(bounds.getTop(new Object[0]))));
        double right = bounds.getRight(new Object[0]);
        Object[] rightArgs = new Object[2];
        rightArgs[1] = right;
        rightArgs[0] = colorKey;
        StringBuilder afterRight = afterTop.append(colorFor(rightArgs))
                .append(String.format(decryptText51(3879, 0x1d64de09645e7193L ^ key), Double.valueOf(bounds.getRight(new Object[0]))));
        double bottom = bounds.getBottom(new Object[0]);
        Object[] bottomArgs = new Object[2];
        bottomArgs[1] = bottom;
        bottomArgs[0] = colorKey;
        // After bottom come a gray fragment, the value truncated to int (7.9 shows as 7) and a
        // closing fragment.
        afterRight.append(colorFor(bottomArgs))
                .append(String.format(decryptText54(15749, 0x66a572ede400c31eL ^ key), Double.valueOf(bounds.getBottom(new Object[0]))))
                .append(ChatColor.GRAY).append(decryptText53(24087, 0x10d0dad2309d20a2L ^ key)).append((int) value.doubleValue())
                .append(decryptText52(12513, 0x6848155b85164e56L ^ key));
    }

    /**
     * Takes args[0] a Double percent and args[1] a Long key. Returns the colorFor color, a run of
     * filled bar characters, gray, then more bar characters up to the width given by
     * decryptNumber55.
     */
    private String buildBar(Object[] args) {
        double percent = (Double) args[0];
        long key = (Long) args[1];
        key = seed ^ key;
        long colorKey = key ^ 0x1f11e45f7cddL;
        // Scales the percent to 30 steps and rounds: 42.0 gives 12.6, rounded to 13. Negative
        // results clamp to 0 and large ones to barLimit.
        int filled = (int) Math.max(0L, Math.min(barLimit, Math.round(percent / 100.0 * 30.0)));
        String marker = MessageCommand.getKey();
        StringBuilder bar = new StringBuilder();
        Object[] colorArgs = new Object[2];
        colorArgs[1] = percent;
        colorArgs[0] = colorKey;
        // The whole filled run takes the color chosen for the percent.
        bar.append(colorFor(colorArgs));
        int drawn = 0;
        String guard = marker;
        // With a positive derived key and a non-null marker, each pass appends one bar and
        // continues until filled bars are drawn.
        filledLoop: while (true) {
            afterFilled: {
                if (drawn < filled) {
                    RuntimeException failure;
                    try {
                        bar.append("|");
                        drawn++;
                    } catch (RuntimeException caught) {
                        failure = caught;
                        throw passThrough(failure);
                    }
                    while (true) {
                        try {
                            String check = guard;
                            if (key > 0L) {
                                if (check == null) {
                                    break filledLoop;
                                }
                                check = guard;
                            }
                            if (check != null) {
                                continue filledLoop;
                            }
                        } catch (RuntimeException caught) {
                            failure = caught;
                            break;
                        }
                        if (key > 0L) {
                            break afterFilled;
                        }
                    }
                    throw passThrough(failure);
                }
            }
            // Gray switches the color for the unfilled part that follows.
            bar.append(ChatColor.GRAY);
            break;
        }
        // Unfilled bars start counting at filled, so the whole bar matches the decrypted width
        // when filled is below it; if filled already reaches that width, nothing more is added.
        int position = filled;
        StringBuilder finished;
        emptyLoop: while (true) {
            // decryptNumber55 decrypts only on its first call and afterwards returns a cached
            // constant, so testing it on every pass adds little cost.
            if (position < decryptNumber55(20236, 0x4a2fd97e884866cL ^ key)) {
                do {
                    try {
                        // With a non-negative key, each pass adds one bar and advances position.
                        if (key >= 0L) {
                            finished = bar.append("|");
                            if (guard == null) {
                                break emptyLoop;
                            }
                            position++;
                        }
                        if (guard != null) {
                            continue emptyLoop;
                        }
                    } catch (RuntimeException e) {
                        throw passThrough(e);
                    }
                } while (key < 0L);
            }
            // The loop has ended, so the bar as built so far is the result.
            finished = bar;
            break;
        }
        return finished.toString();
    }

    /**
     * Takes args[0] a Long key and args[1] a Double value. With a positive derived key and a
     * non-null marker, values of at least 90 are DARK_RED, at least 75 RED, at least 50 GOLD, at
     * least 35 YELLOW, and anything lower GREEN: 80 gives RED, exactly 50 gives GOLD and 34.9
     * gives GREEN. NaN fails every comparison and gives GREEN.
     */
    private ChatColor colorFor(Object[] args) {
        long key = (Long) args[0];
        double value = (Double) args[1];
        key = seed ^ key;
        String marker = MessageCommand.getKey();
        int comparison;
        upper: {
            top: {
                RuntimeException failure;
                try {
                    // comparison is -1, 0 or 1, like compareTo; each band test overwrites it for
                    // the next threshold.
                    comparison = value > 90.0 ? 1 : value == 90.0 ? 0 : -1;
                    if (marker == null) {
                        break upper;
                    }
                    if (comparison < 0) {
                        break top;
                    }
                } catch (RuntimeException caught) {
                    try {
                        throw passThrough(caught);
                    } catch (RuntimeException rethrown) {
                        failure = rethrown;
                        throw passThrough(failure);
                    }
                }
                try {
                    return ChatColor.DARK_RED;
                } catch (RuntimeException caught) {
                    failure = caught;
                }
                throw passThrough(failure);
            }
            comparison = value > 75.0 ? 1 : value == 75.0 ? 0 : -1;
        }
        lower: {
            RuntimeException failure;
            RuntimeException wrapped;
            failed: {
                String check;
                middle: {
                    compareLow: {
                        high: {
                            RuntimeException pending;
                            try {
                                check = marker;
                                // With a negative derived key the RED and 50 tests are skipped:
                                // values from 75 up to below 90 give GOLD, and lower values go
                                // straight to the 35 test.
                                if (key < 0L) {
                                    break middle;
                                }
                                if (check == null) {
                                    break compareLow;
                                }
                                if (comparison < 0) {
                                    break high;
                                }
                            } catch (RuntimeException caught) {
                                try {
                                    throw passThrough(caught);
                                } catch (RuntimeException rethrown) {
                                    pending = rethrown;
                                    throw passThrough(pending);
                                }
                            }
                            try {
                                return ChatColor.RED;
                            } catch (RuntimeException caught) {
                                pending = caught;
                            }
                            throw passThrough(pending);
                        }
                        // Below 75: compare with 50.
                        comparison = value > 50.0 ? 1 : value == 50.0 ? 0 : -1;
                    }
                    try {
                        if (key <= 0L) {
                            break lower;
                        }
                        check = marker;
                    } catch (RuntimeException caught) {
                        failure = caught;
                        break failed;
                    }
                }
                try {
                    if (check == null) {
                        break lower;
                    }
                    if (comparison < 0) {
                        // Below 50: compare with 35 to choose between YELLOW and GREEN.
                        comparison = value > 35.0 ? 1 : value == 35.0 ? 0 : -1;
                        break lower;
                    }
                } catch (RuntimeException caught) {
                    failure = caught;
                    break failed;
                }
                try {
                    return ChatColor.GOLD;
                } catch (RuntimeException caught) {
                    wrapped = caught;
                    throw passThrough(wrapped);
                }
            }
            try {
                throw passThrough(failure);
            } catch (RuntimeException caught) {
                wrapped = caught;
            }
            throw passThrough(wrapped);
        }
        try {
            // On the main path, comparison now holds the result of the 35 test.
            if (comparison >= 0) {
                return ChatColor.YELLOW;
            }
        } catch (RuntimeException caught) {
            throw passThrough(caught);
        }
        return ChatColor.GREEN;
    }

    /**
     * Returns its argument unchanged so call sites can write throw passThrough(e), keeping the
     * exception's type and stack trace.
     */
    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

    /**
     * Decodes one-, two- and three-byte sequences in the UTF-8 style that Java uses for modified
     * UTF-8; the output never has more chars than the input has bytes, since each char consumes at
     * least one byte.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int value;
            // Bytes below 192 map straight to a char, including lone continuation bytes from 128
            // to 191.
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                // Two-byte form: 5 bits from the lead byte and 6 from the next, so 0xC3 0xA9 gives
                // (0x03 << 6) | 0x29 = 0xE9.
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                char combined = (char) (high | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            } else if (i < length - 2) {
                // Combines 4 + 6 + 6 bits, so 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                char combined = (char) (middle | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            }
        }
        // Only the first count chars are used.
        return new String(chars, 0, count);
    }

    // Decrypts the string in the given slot once and caches it.
    private static String decryptString(int index, long key) {
        try {
            // slot is index XOR the low 15 bits of key XOR a constant; index 5 with low key bits
            // 0x1f7d gives 5 ^ 0x1f7d ^ 0x1f78 = 0. The result must fall between 0 and 48.
            int slot = index ^ (int) (key & 0x7fffL) ^ 0x1f78;
            // Null means the slot has not been decrypted yet; later calls for it skip all cipher
            // work.
            if (decryptedStrings[slot] == null) {
                Object[] cached;
                try {
                    // Cipher objects are kept per thread id, so each thread reuses its own Cipher
                    // across slots.
                    Long threadId = Thread.currentThread().getId();
                    cached = (Object[]) cipherCache.get(threadId);
                    if (cached == null) {
                        cached = new Object[3];
                        cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cached[1] = SecretKeyFactory.getInstance("DES");
                        cached[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cached);
                    }
                } catch (Exception e) {
                    // Any failure while obtaining cipher objects is wrapped in an unchecked
                    // exception with an empty message.
                    throw new RuntimeException("", e);
                }
                // Same big-endian byte layout as the static block, now built from the full
                // per-call key.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (int) (key >>> 56);
                for (int k = 1; k < 8; k++) {
                    keyBytes[k] = (byte) (int) (key << k * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
                ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
                // ISO-8859-1 turns each stored char back into one byte.
                byte[] bytes = encryptedStrings[slot].getBytes("ISO-8859-1");
                decryptedStrings[slot] = decodeModifiedUtf8(((Cipher) cached[0]).doFinal(bytes));
            }
            return decryptedStrings[slot];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * First-call target of a string call site, with args[0] the Integer index and args[1] the Long
     * key. After decrypting, it points the site at a constant handle that drops the (int, long)
     * arguments, so later calls return the cached text without coming back here.
     */
    private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * Creates a MutableCallSite of the requested type. Its first target is bootstrapString with
     * lookup, site and name bound in front and the call's own arguments collected into an Object
     * array, cast to the site type. Any failure is rethrown with the name and type in the message.
     */
    private static CallSite linkStringCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapStringHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * slot is index XOR the low 15 bits of key XOR a constant and must be 0 or 1. Decrypts with a
     * per-thread NoPadding cipher, takes bytes 4 to 7 of the block as the int and caches it in
     * hashCache.
     */
    private static int decryptInt(int index, long key) {
        int slot = index ^ (int) (key & 0x7fffL) ^ 0x603a;
        if (hashCache[slot] == null) {
            byte[] keyBytes = {};
            long word = wordKeys[slot];
            byte[] input = {};
            Long threadId = Thread.currentThread().getId();
            Object[] cached = (Object[]) cipherCacheNoPad.get(threadId);
            byte[] plain;
            try {
                if (cached == null) {
                    cached = new Object[3];
                    cached[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    cached[1] = SecretKeyFactory.getInstance("DES");
                    cached[2] = new IvParameterSpec(new byte[8]);
                    cipherCacheNoPad.put(threadId, cached);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
                Cipher cipher = (Cipher) cached[0];
                cipher.init(2, secretKey, (IvParameterSpec) cached[2]);
                plain = cipher.doFinal(input);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // Builds a big-endian int from the second half of the block, so bytes 00 00 01 02 give
            // 258.
            int value = (plain[4] & 0xff) << 24 | (plain[5] & 0xff) << 16 | (plain[6] & 0xff) << 8 | plain[7] & 0xff;
            hashCache[slot] = value;
        }
        return hashCache[slot];
    }

    /**
     * Works like bootstrapString but for ints: it decrypts once, then rewires the site to a
     * constant int handle that ignores the (int, long) arguments.
     */
    private static int bootstrapInt(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        int value = decryptInt(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class,
                long.class));
        return value;
    }

    /**
     * Works like linkStringCallSite, but with the first target bound to the int bootstrap handle.
     */
    private static CallSite linkIntCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapIntHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * At call sites T is inferred as RuntimeException, so any Throwable, checked or not, is thrown
     * without being declared or wrapped. It never returns normally, and its return type lets
     * callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. On first use it links an int call site through the handle from linkIntHandle
     * and stores the site, or the LinkageError met, so later calls reuse the site or rethrow that
     * error. invokeExact needs the call type (int, long)int to match intSiteType exactly.
     */
    private static int decryptNumber0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkIntHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1: looks up the static bootstrap of type linkSiteType once. Reflective failures become
     * the matching LinkageError through failure and are stored, so every later call rethrows the
     * same error.
     */
    private static MethodHandle linkIntHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReportBuilder.class, "", linkSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap shape: (Lookup, String, MethodType) returning CallSite, which is how
     * CallSiteLinkage.site invokes it.
     */
    private static MethodType linkSiteType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (int, long) returning int, the type every int call site must carry.
     */
    private static MethodType intSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 2, the first playerNames entry. In every decryptText helper, first use links a string
     * call site through linkStringHandle and stores it; the site's first call decrypts and caches,
     * and later calls return the constant.
     */
    private static String decryptText1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3: works like linkIntHandle and supplies the bootstrap handle for every string call
     * site.
     */
    private static MethodHandle linkStringHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(ReportBuilder.class, "", linkSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (int, long) returning String; bootstrapString's constant handle has this type after dropping
     * its two arguments.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 4, the second playerNames entry.
     */
    private static String decryptText2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5, the third playerNames entry.
     */
    private static String decryptText3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6, the fourth playerNames entry.
     */
    private static String decryptText4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7, the fifth playerNames entry.
     */
    private static String decryptText5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; the fragment after suffix in buildReport's header.
     */
    private static String decryptText6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; the first header fragment in buildReport, right after prefix.
     */
    private static String decryptText7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; the label start that buildReport puts before each name.
     */
    private static String decryptText8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11; appended by buildReport once its name loop ends.
     */
    private static String decryptText9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12; the gray part of buildReport's snapshot section header.
     */
    private static String decryptText10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13; follows prefix in buildReport's snapshot section header.
     */
    private static String decryptText11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14; the gray notice buildReport writes when the snapshot map is empty.
     */
    private static String decryptText12(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 15; follows the bracketed index on each snapshot line and is keyed from seed only.
     */
    private static String decryptText13(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16; the format string for each snapshot's getThird value.
     */
    private static String decryptText14(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 17; the format string for getSecond divided by 1000.
     */
    private static String decryptText15(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 18; the gray text before the snapshot size. It shares index and key with decryptText18,
     * so both return the same cached text.
     */
    private static String decryptText16(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 19; closes each snapshot line after the truncated getFirst.
     */
    private static String decryptText17(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20; precedes getFirst on each snapshot line, using its own cell but the same slot as
     * decryptText16.
     */
    private static String decryptText18(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 21; the last header fragment in buildDetailedReport, after gray.
     */
    private static String decryptText19(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 22; follows suffix in buildDetailedReport's header.
     */
    private static String decryptText20(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 23; precedes suffix in buildDetailedReport's header.
     */
    private static String decryptText21(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 24; follows the number in buildDetailedReport's header.
     */
    private static String decryptText22(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 25; comes right after prefix and before the number in buildDetailedReport.
     */
    private static String decryptText23(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 26; the label start for each name in buildDetailedReport.
     */
    private static String decryptText24(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 27; appended after buildDetailedReport's name loop.
     */
    private static String decryptText25(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 28; precedes the summary block in buildDetailedReport.
     */
    private static String decryptText26(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 29; the red message describeStats returns for a null position.
     */
    private static String decryptText27(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 30; the describeStats header that follows prefix.
     */
    private static String decryptText28(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 31; the gray label before the slot value.
     */
    private static String decryptText29(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 32; the gray label before the truncated X value.
     */
    private static String decryptText30(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 33; the format string for Y.
     */
    private static String decryptText31(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 34; the gray label before Y.
     */
    private static String decryptText32(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 35; the format string for Z.
     */
    private static String decryptText33(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 36; the gray label before Z.
     */
    private static String decryptText34(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 37; the format string for scale.
     */
    private static String decryptText35(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(37, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 38; the gray label before scale.
     */
    private static String decryptText36(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(38);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(38, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 39; the summary label before the size.
     */
    private static String decryptText37(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(39);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(39, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 40; the summary label before the int total.
     */
    private static String decryptText38(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(40);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(40, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 41; the summary label before the average.
     */
    private static String decryptText39(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(41);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(41, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 42; the format string applied to the average.
     */
    private static String decryptText40(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(42);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(42, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 43; the format string for getSecond in the summary.
     */
    private static String decryptText41(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(43);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(43, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 44; the label before getSecond in the summary.
     */
    private static String decryptText42(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(44);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(44, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 45; the format string for getFourth, the summary's last line.
     */
    private static String decryptText43(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(45);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(45, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 46; the label before getFourth.
     */
    private static String decryptText44(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(46);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(46, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 47; the left-value format in appendStats, with the same index and key as decryptText46
     * and decryptText47.
     */
    private static String decryptText45(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(47);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(47, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 48; the top-value format in appendStats.
     */
    private static String decryptText46(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(48);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(48, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 49; the right-value format in appendStats.
     */
    private static String decryptText47(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(49);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(49, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 50; the bottom-value format in appendStats, which resolves to its own slot.
     */
    private static String decryptText48(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(50);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(50, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 51; the left-value format in appendDetailedStats.
     */
    private static String decryptText49(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(51);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(51, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 52; the top-value format in appendDetailedStats, sharing index and key with
     * decryptText51.
     */
    private static String decryptText50(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(52);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(52, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 53; the right-value format in appendDetailedStats.
     */
    private static String decryptText51(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(53);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(53, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 54; closes each detailed stats line after the value.
     */
    private static String decryptText52(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(54);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(54, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 55; the gray text before the truncated value in appendDetailedStats.
     */
    private static String decryptText53(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(55);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(55, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 56; the bottom-value format in appendDetailedStats.
     */
    private static String decryptText54(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(56);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(56, CallSiteLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 57; an int call site giving buildBar's total width, linked like decryptNumber0 and
     * cached after its first call.
     */
    private static int decryptNumber55(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(57);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(57, CallSiteLinkage.site(linkIntHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(57, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 58: the handle to the string bootstrap, looked up with bootstrapStringType, with
     * failures stored as for the other handles.
     */
    private static MethodHandle bootstrapStringHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(58);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(58, MethodHandles.lookup().findStatic(ReportBuilder.class, "", bootstrapStringType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(58, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(58, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, MutableCallSite, String, Object[]) returning Object, the parameters bootstrapString
     * takes.
     */
    private static MethodType bootstrapStringType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 59: the handle to the int bootstrap, stored the same way.
     */
    private static MethodHandle bootstrapIntHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(59);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(59, MethodHandles.lookup().findStatic(ReportBuilder.class, "", bootstrapIntType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(59, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(59, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same parameters as bootstrapStringType, but returning int as bootstrapInt does.
     */
    private static MethodType bootstrapIntType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    // Holds each linked call site or handle, or the error met while linking it.
    private static final class CallSiteLinkage {
        /**
         * Sixty cells, one per linking method, numbered 0 to 59 in the helpers above; a new call
         * site needs its own cell and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(60);
        /**
         * The linked CallSite or MethodHandle, or null when linking failed.
         */
        final Object value;
        /**
         * The error met while linking, rethrown by every get.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell, so the first writer wins and racing
         * threads all get the stored object back.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on each call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type). It checks that the result is a CallSite
         * whose target type equals arguments[2], the requested type, and wraps any non-Error
         * throwable in BootstrapMethodError.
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
         * The bootstrap must take at least two parameters with Lookup first; its result passes
         * through an identity handle for the class in arguments[2], which converts it to that
         * type.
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
         * Maps a reflective exception to the matching LinkageError: IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become their Error forms, and anything
         * else becomes IncompatibleClassChangeError. A LinkageError cause is returned as it is.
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
            // The cause is the original cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked throw as rethrow, used by the call-site helpers when invoking a linked
         * target fails.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
