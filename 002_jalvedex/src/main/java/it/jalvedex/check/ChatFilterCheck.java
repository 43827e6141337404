/*
 * Checks each chat message against a configured maximum length and a list of blocked words,
 * denying a message that is too long and flagging and punishing one that contains a blocked word.
 * Configuration paths, default values, flag labels and the fallback word list come from
 * DES-encrypted constants that the static initializer unpacks into shared tables. Each constant is
 * fetched through a lazily linked MutableCallSite that decrypts on its first call and then rebinds
 * itself to return that value directly. A long key is threaded through every call and XORed with
 * fixed masks, and its sign selects branches in loadOptions and checkMessage.
 */
package it.jalvedex.check;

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
import java.util.ArrayList;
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

import org.bukkit.configuration.file.FileConfiguration;

public class ChatFilterCheck extends BaseCheck<ChatMessage2> {
    /**
     * Base value for every derived key: the static seed, the key passed to BaseCheck and the key
     * inside checkMessage are each this value XORed with a different mask.
     */
    private static final long key = 122816591573301L;
    /**
     * Ciphertexts collected by the static initializer, one per decoded chunk; decryptString
     * indexes into this array after unmasking its index.
     */
    private static final String[] encodedStrings;
    /**
     * Lazily filled plaintexts for encodedStrings, five slots matching its length; a slot stays
     * null until its first decryptString call.
     */
    private static final String[] decodedCache;

    /**
     * Per-thread Cipher, SecretKeyFactory and IV triples keyed by thread id, since a Cipher keeps
     * state between init and doFinal and cannot serve two threads at once.
     */
    private static final Map cipherCache;

    /**
     * Three 64-bit values unpacked big-endian from the second decryption pass, read by index in
     * decryptUtl.
     */
    private static final long[] blockKeys;

    /**
     * Lazily filled boxed results of decryptUtl, three slots matching blockKeys.
     */
    private static final Integer[] intCache;

    /**
     * Per-thread NoPadding cipher triples for decryptUtl, kept apart from cipherCache because the
     * two use different transformations.
     */
    private static final Map paddedCipherCache;

    /**
     * Replaced on every loadOptions call; until then the empty list means no word can match.
     */
    private List<String> blockedWords = new ArrayList<>();
    /**
     * Zero until loadOptions runs, so before that any message with at least one character is
     * denied by the length test.
     */
    private int maxLength;

    /**
     * Fallback word list used by loadOptions; built with Arrays.asList, so it is fixed-size and
     * add or remove throws UnsupportedOperationException.
     */
    private static final List<String> delimiters;

    /**
     * Static, so one flag is shared by every instance; the static initializer sets it true before
     * anything else reads it.
     */
    private static boolean active;

    static {
        try {
            // The same seed builds both DES keys below and is XORed into every mask passed to the
            // constant sites.
            long seed = key ^ 0x731ed28df477L;
            // Created before any constant site can run, because decryptString reads it on first
            // use.
            cipherCache = new HashMap<>(13);
            setActive(true);
            // DES in CBC mode with a zero IV; the mode value 2 passed to init below is
            // Cipher.DECRYPT_MODE.
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Key bytes are the seed in big-endian order: byte i is (seed << 8i) >>> 56, so i = 1
            // takes bits 55 to 48.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Five slots; count advances once for each decoded chunk from both data blocks.
            String[] decoded = new String[5];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            // The first chunk has no length prefix; 24 chars become 24 bytes under ISO-8859-1,
            // three DES blocks.
            char chunkLength = '\u0018';
            // Starts at -1 because offset is pre-incremented before each read; later increments
            // step past the one-char length prefix of the next chunk.
            int offset = -1;
            // Each chunk is prefixed by its length; the first data block is followed by a second one
            parse: while (true) {
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                // -1 marks the first data block, handled by the default branch; once it is used up
                // the loop switches to the second block and sets phase to 0.
                int phase = -1;
                while (true) {
                    // ISO-8859-1 maps each char to exactly one byte, restoring the stored
                    // ciphertext bytes before decryption.
                    String value = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (phase) {
                        case 0:
                            {
                                // Second-block chunks land after the first block's chunks in the
                                // same array.
                                decoded[count++] = value;
                                // When another chunk remains, its length char is read and the
                                // break leads to the shared read step below.
                                if ((offset += chunkLength) < length) {
                                    chunkLength = data.charAt(offset);
                                    break;
                                }
                                // Published only after every chunk of both blocks is decoded.
                                encodedStrings = decoded;
                                decodedCache = new String[5];
                                paddedCipherCache = new HashMap<>(13);
                                // NoPadding yields exactly as many output bytes as input, which
                                // the 8-byte packing below depends on.
                                Cipher blockCipher = Cipher.getInstance("DES/CBC/NoPadding");
                                SecretKeyFactory blockKeyFactory = SecretKeyFactory.getInstance("DES");
                                byte[] blockKeyBytes = new byte[8];
                                blockKeyBytes[0] = (byte) (seed >>> 56);
                                for (int i = 1; i < 8; i++) {
                                    blockKeyBytes[i] = (byte) (seed << i * 8 >>> 56);
                                }
                                blockCipher.init(2, blockKeyFactory.generateSecret(new DESKeySpec(blockKeyBytes)),
                                        new IvParameterSpec(new byte[8]));
                                // Three slots, the same count as intCache.
                                long[] keys = new long[3];
                                int keyCount = 0;
                                String keyData = "";
                                int keyLength = ""
                                        .length();
                                int position = 0;
                                // Reads the key data eight chars at a time; the do-while runs at
                                // least once.
                                do {
                                    int start = position;
                                    position += 8;
                                    byte[] bytes = keyData.substring(start, position).getBytes("ISO-8859-1");
                                    int slot = keyCount++;
                                    long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                                            | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                                            | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                                            | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                                    byte[] block = blockCipher.doFinal(new byte[]{});
                                    // The first eight decrypted bytes are packed big-endian into
                                    // one long, most significant byte first.
                                    keys[slot] = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
                                            | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                                            | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
                                } while (position < keyLength);
                                blockKeys = keys;
                                intCache = new Integer[3];
                                // The length is a decrypted int; indices 0 to 5 are written
                                // directly below, so it must exceed 5 or those stores throw
                                // ArrayIndexOutOfBoundsException.
                                String[] defaults = new String[delimiterCountSite(25654, 0x1483cc9478157638L ^ seed)];
                                defaults[0] = "[";
                                defaults[1] = "]";
                                defaults[2] = "{";
                                defaults[3] = "}";
                                defaults[4] = "@";
                                defaults[5] = "=";
                                // Both the index and the value of the final entry are decrypted
                                // constants; any slot left unset stays null in the list.
                                defaults[lastDelimiterIndexSite(20696, 0x79b48cc82d3042d5L ^ seed)] = lastDelimiterSite(1568, 0x3057f584be5e7249L ^ seed);
                                // The list is backed by the array, so it keeps the array's length
                                // and order.
                                delimiters = Arrays.asList(defaults);
                                // Leaves both loops; this is the only normal exit from setup.
                                break parse;
                            }
                        default:
                            // Handles first-block chunks; continue parse restarts the outer loop,
                            // which steps past the next length char.
                            decoded[count++] = value;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                continue parse;
                            }
                            // The first block is used up, so parsing moves to the second block
                            // with a 16-char first chunk, two DES blocks.
                            data = "";
                            length = ""
                                    .length();
                            chunkLength = '\u0010';
                            offset = -1;
                            break;
                    }
                    // Shared read step reached from both branches; steps past the length char and
                    // reads the next chunk, now in phase 0.
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    phase = 0;
                }
            }
        } catch (Throwable throwable) {
            // Any checked exception escapes unchanged through rethrow, and the JVM wraps it in
            // ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    /**
     * The long passed on is the class key XORed with two masks; BaseCheck's use of it is defined
     * there.
     */
    public ChatFilterCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options, (key ^ 0x7e466cbddfcdL) ^ 0x56c1ec319b4dL);
    }

    @Override
    public void loadOptions(long key) {
        long pathKey = key ^ 0x62caf2832f51L;
        FileConfiguration config = getConfig3(new Object[0]);
        String maxLengthPath = maxLengthPathSite(17043, 0x15705581d6529cb2L ^ key);
        // The fallback passed to getInt is a decrypted int, used when the path is not set.
        maxLength = config.getInt(buildPath(new Object[]{pathKey, maxLengthPath}), defaultMaxLengthSite(9393, 0x37928b3d6b2e1cf4L ^ key));
        boolean notActive = isNotActive();
        FileConfiguration wordsConfig = getConfig3(new Object[0]);
        String blockedWordsPath = blockedWordsPathSite(17968, 0x37a061f190ff1815L ^ key);
        this.blockedWords = wordsConfig.getStringList(buildPath(new Object[]{pathKey, blockedWordsPath}));
        int size;
        // An inactive flag overrides the configured list even when it was read successfully.
        if (notActive) {
            this.blockedWords = delimiters;
            size = 1;
        } else if (blockedWords == null) {
            this.blockedWords = delimiters;
            size = 0;
        } else {
            // size temporarily holds 1 for an empty list and 0 otherwise.
            size = blockedWords.isEmpty() ? 1 : 0;
            if (key >= 0L) {
                if (size != 0) this.blockedWords = delimiters;
                size = 0;
            }
        }
        if (key >= 0L) {
            // With a non-negative key, only size 1 (the inactive case) reaches Launcher, with a
            // four-element array.
            if (size == 0) return;
            size = 4;
        }
        Launcher.main(new String[size]);
    }

    /**
     * Expects args as player, message and key, in that order; performCheck builds that layout.
     */
    protected CheckResult checkMessage(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        ChatMessage2 message = (ChatMessage2) args[1];
        long key = (Long) args[2];
        // The incoming key is unmasked with the class key; its sign then picks the branches below.
        key = ChatFilterCheck.key ^ key;
        long nextKey = key ^ 0x6ff981412c31L;
        // Read once per call, so a change to the flag during the loop has no effect on it.
        boolean runCheck = isActive();
        String text = message.getText();
        // Strictly greater: with maxLength 100 a 100-char message passes and a 101-char one is
        // denied without scanning words.
        if (text.length() > maxLength) {
            return CheckResult.DENY;
        }

        Iterator<String> iterator = blockedWords.iterator();
        while (true) {
            Object next;
            if (iterator.hasNext()) {
                next = iterator.next();
            } else {
                next = CheckResult.ALLOW;
                // With a non-negative key, running out of words without a match allows the
                // message.
                if (key >= 0L) return CheckResult.ALLOW;
                // a negative key sends the result on as a word, so the cast below fails
            }
            String blocked = (String) next;
            // A negative key denies at the first word without testing it.
            if (key < 0L) return CheckResult.DENY;
            // Case-sensitive substring test: blocked word "bad" matches "badge" but not "Bad".
            boolean contains = text.contains(blocked);
            // When the shared flag is off, the first word denies the message whether or not it
            // matched.
            if (!runCheck) return CheckResult.DENY;
            if (contains) {
                // Two label and value pairs: the full message text and the word that matched.
                FlagInfo[] infos = {FlagInfo.of(textLabelSite(26336, 0x1cda96c445c15ba3L ^ key), text),
                        FlagInfo.of(wordLabelSite(4599, 0x351942b5071facb6L ^ key), blocked)};
                // checkPunish gets a key derived from the unmasked key, not the unmasked key
                // itself.
                checkPunish(new Object[]{nextKey, message, infos});
                return CheckResult.DENY;
            }
        }
    }

    @Override
    protected CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long key = (Long) args[1];
        Object object = args[2];
        key = key ^ 0x628fe322f703L;
        ChatMessage2 message = (ChatMessage2) object;
        return checkMessage(new Object[]{player, message, key});
    }

    /**
     * Sets the one flag shared by every instance; checkMessage and loadOptions read it.
     */
    public static void setActive(boolean active) {
        ChatFilterCheck.active = active;
    }

    public static boolean isActive() {
        return ChatFilterCheck.active;
    }

    public static boolean isNotActive() {
        return !ChatFilterCheck.active;
    }

    /**
     * Decodes Java's modified UTF-8 forms. Bytes below 192 pass through as single chars; 110xxxxx
     * takes one continuation byte, so C3 A9 gives (0x03 << 6) | 0x29 = 0xE9; 1110xxxx takes two,
     * so E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int count = 0;
        int length;
        // Every char uses at least one byte, so the byte count bounds the char count.
        char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int value;
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                char combined = (char) (high | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                char combined = (char) (middle | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * Unmasks the index with the key's low 15 bits: if key & 0x7fff is 0x1000, the stored index is
     * XORed with 0x1000 ^ 0x3129 = 0x2129. The full 64-bit key, split big-endian, is then the DES
     * key.
     */
    private static String decryptString(int i, long key) {
        try {
            i ^= (int) (key & 0x7fffL) ^ 0x3129;
            if (decodedCache[i] == null) {
                Object[] cipherObjs;
                try {
                    // Keying the cache on thread id gives each thread its own Cipher instance.
                    Long threadId = Thread.currentThread().getId();
                    cipherObjs = (Object[]) cipherCache.get(threadId);
                    if (cipherObjs == null) {
                        cipherObjs = new Object[3];
                        cipherObjs[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherObjs[1] = SecretKeyFactory.getInstance("DES");
                        cipherObjs[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cipherObjs);
                    }
                } catch (Exception e) {
                    // Wraps provider lookup failures so they carry a cause up through rethrow.
                    throw new RuntimeException("", e);
                }
                byte[] key1 = new byte[8];
                key1[0] = (byte) (key >>> 56);
                for (int j = 1; j < 8; ++j) key1[j] = (byte) (key << (j * 8) >>> 56);
                DESKeySpec key2 = new DESKeySpec(key1);
                SecretKey key3 = ((SecretKeyFactory) cipherObjs[1]).generateSecret(key2);
                ((Cipher) cipherObjs[0]).init(2, key3, (IvParameterSpec) cipherObjs[2]);
                byte[] bytes = encodedStrings[i].getBytes("ISO-8859-1");
                // Cached per slot, so each constant is decrypted at most once per slot fill.
                decodedCache[i] = decodeModifiedUtf8(((Cipher) cipherObjs[0]).doFinal(bytes));
            }
            return decodedCache[i];
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * After decrypting once, replaces the site's target with a constant that ignores its int and
     * long arguments, so every later call returns the cached String without decrypting.
     */
    private static Object resolveString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * The initial target gathers the site's arguments into an Object[] and prepends lookup, site
     * and name, matching resolveString's signature; explicitCastArguments then adapts the Object
     * result to the site's String return type.
     */
    private static CallSite bootstrapString(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringResolveHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * Same index unmasking as decryptString with a different mask, 0x574d; the cached result is an
     * int taken from the decrypted block.
     */
    private static int decryptUtl(int i, long key) {
        i ^= (int) (key & 0x7fffL) ^ 0x574d;
        if (intCache[i] == null) {
            byte[] key2 = {};
            long blockKey = blockKeys[i];
            byte[] key3 = {};
            Long threadId = Thread.currentThread().getId();
            Object[] cipherObjs = (Object[]) paddedCipherCache.get(threadId);
            byte[] decrypted;
            try {
                if (cipherObjs == null) {
                    cipherObjs = new Object[3];
                    cipherObjs[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    cipherObjs[1] = SecretKeyFactory.getInstance("DES");
                    cipherObjs[2] = new IvParameterSpec(new byte[8]);
                    paddedCipherCache.put(threadId, cipherObjs);
                }
                DESKeySpec key4 = new DESKeySpec(key2);
                SecretKey key5 = ((SecretKeyFactory) cipherObjs[1]).generateSecret(key4);
                Cipher cipher = (Cipher) cipherObjs[0];
                cipher.init(2, key5, (IvParameterSpec) cipherObjs[2]);
                decrypted = cipher.doFinal(key3);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // The int is bytes 4 to 7 read big-endian: 00 00 01 2C gives 300.
            intCache[i] = (decrypted[4] & 255) << 24 | (decrypted[5] & 255) << 16 | (decrypted[6] & 255) << 8 | decrypted[7] & 255;
        }
        return intCache[i];
    }

    /**
     * Works like resolveString but returns int, rebinding the site to an int constant after the
     * first call.
     */
    private static int resolveInt(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        int value = decryptUtl(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class,
                long.class));
        return value;
    }

    /**
     * Builds a site whose first call links to resolveInt, like bootstrapString does for
     * resolveString.
     */
    private static CallSite bootstrapInt(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intResolveHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call sites, so a checked Throwable is thrown
     * unchanged without being declared; the return type lets callers write throw rethrow(t) so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links cell 0 once through the int bootstrap; a LinkageError from linking is stored in the
     * cell, so every later call throws that same error.
     */
    private static int delimiterCountSite(int index, long mask) {
        CallSiteLink linked = CallSiteLink.BOOTSTRAPS.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(0, CallSiteLink.site(intBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) to int, the type that CallSiteLink.site
            // checked when linking.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the int bootstrap handle; reflective lookup failures are turned into the
     * matching LinkageError before being cached.
     */
    private static MethodHandle intBootstrapHandle() {
        CallSiteLink linked = CallSiteLink.BOOTSTRAPS.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(ChatFilterCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard invokedynamic bootstrap shape: Lookup, name and MethodType in, CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Shared call type of the int constant sites.
     */
    private static MethodType intSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same linking as delimiterCountSite, but in cell 2.
     */
    private static int lastDelimiterIndexSite(int index, long mask) {
        CallSiteLink linked = CallSiteLink.BOOTSTRAPS.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(2, CallSiteLink.site(intBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * String variant of the int sites, linked through the string bootstrap into cell 3.
     */
    private static String lastDelimiterSite(int index, long mask) {
        CallSiteLink linked = CallSiteLink.BOOTSTRAPS.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(3, CallSiteLink.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 4 holds the string bootstrap handle, resolved the same way as the int one in cell 1.
     */
    private static MethodHandle stringBootstrapHandle() {
        CallSiteLink linked = CallSiteLink.BOOTSTRAPS.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(4, MethodHandles.lookup().findStatic(ChatFilterCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(4, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shared call type of the String constant sites.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * String site in cell 5, supplying the path segment for the length limit.
     */
    private static String maxLengthPathSite(int index, long mask) {
        CallSiteLink linked = CallSiteLink.BOOTSTRAPS.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(5, CallSiteLink.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Int site in cell 6, supplying the default length limit.
     */
    private static int defaultMaxLengthSite(int index, long mask) {
        CallSiteLink linked = CallSiteLink.BOOTSTRAPS.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(6, CallSiteLink.site(intBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(6, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * String site in cell 7, supplying the path segment for the word list.
     */
    private static String blockedWordsPathSite(int index, long mask) {
        CallSiteLink linked = CallSiteLink.BOOTSTRAPS.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(7, CallSiteLink.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * String site in cell 8, supplying the label for the message text in the flag info.
     */
    private static String textLabelSite(int index, long mask) {
        CallSiteLink linked = CallSiteLink.BOOTSTRAPS.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(8, CallSiteLink.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * String site in cell 9, supplying the label for the matched word in the flag info.
     */
    private static String wordLabelSite(int index, long mask) {
        CallSiteLink linked = CallSiteLink.BOOTSTRAPS.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(9, CallSiteLink.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 10 holds the handle that bootstrapString wraps as each string site's first target.
     */
    private static MethodHandle stringResolveHandle() {
        CallSiteLink linked = CallSiteLink.BOOTSTRAPS.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(10, MethodHandles.lookup().findStatic(ChatFilterCheck.class, "", stringResolveType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(10, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches resolveString: lookup, site, name and the gathered arguments, returning Object.
     */
    private static MethodType stringResolveType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 11 holds the handle that bootstrapInt wraps as each int site's first target.
     */
    private static MethodHandle intResolveHandle() {
        CallSiteLink linked = CallSiteLink.BOOTSTRAPS.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(11, MethodHandles.lookup().findStatic(ChatFilterCheck.class, "", intResolveType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(11, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(11, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same parameters as stringResolveType, but returning int to match resolveInt.
     */
    private static MethodType intResolveType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, in one of twelve cells,
     * numbered 0 to 11 across the methods above.
     */
    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> BOOTSTRAPS = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell succeeds; a racing thread's result is
            // discarded and all callers get the stored entry.
            BOOTSTRAPS.compareAndSet(cell, null, new CallSiteLink(value, error));
            return BOOTSTRAPS.get(cell);
        }

        Object get() {
            if (error != null) {
                // Rethrows the cached error, so a failed link fails the same way on every call.
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name and type, so arguments[2] is the expected MethodType; a
         * non-CallSite result or a target of a different type is rejected, and any non-Error
         * failure becomes BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters and Lookup first, then casts its
         * result to the Class in arguments[2] through an identity handle.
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
         * Maps a reflective exception to the matching LinkageError subclass, defaulting to
         * IncompatibleClassChangeError; a LinkageError cause is returned as is, otherwise the
         * cause is kept on the new error.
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
         * Same unchecked throw as the outer rethrow, so callers can write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
