/*
 * Filters client tab-complete packets. loadOptions reads a maximum text length and a list of
 * blocked words from the check's configuration, and falls back to a built-in token list when debug
 * mode is on or the list is missing or empty. checkTabComplete denies text longer than the limit,
 * and denies and flags text that contains a blocked word, attaching the full text and the matched
 * word as flag details. Config paths, flag labels and some numbers are not written as literals:
 * they come from DES-encrypted tables that the static initializer decrypts. Helper methods then
 * decrypt single entries on demand, cache them by index and bind each result into a mutable call
 * site, so later calls through that site return the constant directly.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TabCompleteCheck extends AbstractCheck<WrapperPlayClientTabComplete> {
    /**
     * Built-in fallback list, filled once in the static initializer through Arrays.asList, so it
     * is a fixed-size view over an array. Every instance that falls back shares this one list.
     */
    private static final List<String> blockedTokens;
    /**
     * Per-instance word list, replaced on every loadOptions call; until then it is empty, so no
     * packet can match a word.
     */
    private              List<String> blockedWords = new ArrayList<>();
    /**
     * Zero until loadOptions runs, so before that any non-empty text exceeds the limit and is
     * denied.
     */
    private              int          maxLength;
    /**
     * Static, so one setting covers every instance of the check; the static initializer sets it to
     * false.
     */
    private static       boolean      debugMode;
    /**
     * Base value that is XORed with fixed constants to derive the long keys passed between methods
     * and used for decryption.
     */
    private static final long         seed;
    /**
     * Encrypted string entries produced by the static initializer; decryptString turns one entry
     * into plain text by index.
     */
    private static final String[]     lookupStrings;
    /**
     * Decrypted strings by the same index as lookupStrings, so each entry is decrypted at most
     * once per slot.
     */
    private static final String[]     stringCache;
    /**
     * Maps a thread id to a reusable {Cipher, SecretKeyFactory, zero IV} triple for padded
     * decryption, so a thread does not rebuild its cipher objects on each string lookup.
     */
    private static final Map          paddedCiphers;
    /**
     * Long values decrypted in the static initializer; decryptInt reads one of them by index.
     */
    private static final long[]       keys;
    /**
     * Decrypted ints by index, boxed so that null marks a slot not yet computed.
     */
    private static final Integer[]    intCache;
    /**
     * Per-thread-id cipher triple like paddedCiphers, but for DES without padding, used by
     * decryptInt.
     */
    private static final Map          noPaddingCiphers;
    
    /**
     * Only passes its arguments to the base class; the limit and word list stay at their defaults
     * until loadOptions runs.
     */
    public TabCompleteCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }
    
    /**
     * Reloads maxLength and blockedWords from the configuration. The path segments and the int
     * argument of getInt come from the linked helpers, each called with a key derived from seed.
     * The fallback to blockedTokens replaces whatever list the configuration gave whenever debug
     * mode is on.
     */
    @Override
    public void loadOptions() {
        // Each key is seed XORed with a fixed constant, and pathKey is derived from key in the
        // same way; the helpers expect these exact values, so neither the constants nor the order
        // of XORs can change on their own.
        final long key = seed ^ 0x3e02ce93cbecL;
        final long pathKey = key ^ 0x12b60861d41cL;
        final boolean debug = isDebugMode();
        this.maxLength = this.getConfig(new Object[0]).getInt(buildPath(new Object[] { pathKey, linkedString1(7992, 0x3138f32909fdffbfL ^ key) }), linkedInt2(1318, 0x5309927a103deac9L ^ key));
        this.blockedWords = this.getConfig(new Object[0]).getStringList(buildPath(new Object[] { pathKey, linkedString2(27856, 0x1726014190df8c53L ^ key) }));
        // A null list, an empty list and debug mode all lead to the built-in tokens, so the word
        // scan never runs over a null list.
        if (debug || this.blockedWords == null || this.blockedWords.isEmpty()) {
            this.blockedWords = blockedTokens;
        }
        if (debug) {
            PacketWrapper.JJ(new String[5]);
        }
    }
    
    /**
     * Unpacks the call as [player, long, packet]. It XORs the long with a constant before
     * forwarding and casts the third element, which throws ClassCastException if the element is
     * not a tab-complete wrapper.
     */
    @Override
    protected CheckResult performCheck(final Object[] array) {
        final ProtocolPlayer player = (ProtocolPlayer)array[0];
        final long n = (long)array[1];
        final Object o = array[2];
        return this.checkTabComplete(new Object[] { player, 0x5dcfe057cc92L ^ n, (WrapperPlayClientTabComplete)o });
    }
    
    protected CheckResult checkTabComplete(final Object[] array) {
        final ProtocolPlayer protocolPlayer = (ProtocolPlayer)array[0];
        // Undoes the XOR on the forwarded value with seed; the result keys the flag-label
        // decryption and, after another XOR, the violation call.
        final long n = TabCompleteCheck.seed ^ (long)array[1];
        final WrapperPlayClientTabComplete wrapperPlayClientTabComplete = (WrapperPlayClientTabComplete)array[2];
        final String text = wrapperPlayClientTabComplete.getText();
        final boolean enforcing = isEnforcing();
        // The comparison is strict, so text of exactly maxLength characters passes this test.
        if (text.length() > this.maxLength) {
            return CheckResult.DENY;
        }
        for (final String s : this.blockedWords) {
            if (n <= 0L) {
                return CheckResult.DENY;
            }
            // A plain, case-sensitive substring test: "a@b" matches the word "@" and "Give" does
            // not match "give". An empty word in the list would match every text.
            final boolean contains = text.contains(s);
            if (!enforcing) {
                return CheckResult.DENY;
            }
            if (contains) {
                // The violation call gets a derived key, the packet and two FlagInfo entries: the
                // whole typed text and the word that matched, each under a label decrypted with n.
                this.handleViolation(new Object[] { n ^ 0x540767376604L, wrapperPlayClientTabComplete, new FlagInfo[] { FlagInfo.of(linkedString3(9853, 0x6c5156b0b423e5e1L ^ n), text), FlagInfo.of(linkedString4(28039, 0x6ddaaecfc6bbae19L ^ n), s) } });
                return CheckResult.DENY;
            }
        }
        if (n < 0L) {
            throw new ClassCastException();
        }
        return CheckResult.ALLOW;
    }
    
    /**
     * Static, so the change applies to every instance. isEnforcing reads it on each check, while
     * the fallback to blockedTokens only follows on the next loadOptions call.
     */
    public static void setDebugMode(final boolean debugMode) {
        TabCompleteCheck.debugMode = debugMode;
    }
    
    public static boolean isDebugMode() {
        return TabCompleteCheck.debugMode;
    }
    
    /**
     * Returns true exactly when debug mode is off; the int is set to 1 or 0 and compared with
     * zero, which is just the negation of the flag.
     */
    public static boolean isEnforcing() {
        final boolean debugMode = isDebugMode();
        int n;
        if (!debugMode) {
            n = 1;
        }
        else {
            n = 0;
        }
        return n != 0;
    }
    
    static {
        // Builds every table in one pass: it decrypts the string table in two segments, then the
        // long key table, then assembles blockedTokens. Any failure is rethrown unchanged through
        // rethrow, so the class fails to initialize instead of running with partly filled tables.
        try {
            seed = 82771039742740L;
            final long key = seed ^ 0x50e9d36cfce6L;
            paddedCiphers = new HashMap(13);
            setDebugMode(false);
            // Decrypts the string table with a DES key derived from the seed
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            // The DES key is the eight bytes of key in big-endian order: byte i is (key << 8i) >>>
            // 56. For example 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] decrypted = new String[5];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            // The first chunk of the first segment is 24 characters long; each later chunk's
            // length is read from the character just before it.
            char chunkLength = '\u0018';
            int offset = -1;
            outer:
            while (true) {
                // Starting at -1, this increment lands on 0 the first time; on later passes it
                // steps over the length character that ends the previous chunk.
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                int stage = -1;
                while (true) {
                    // ISO-8859-1 maps each char 0 to 255 to one byte, so the chunk's characters
                    // become the ciphertext bytes one for one. The decrypted text is interned.
                    final String value = bytesToString(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // Stage -1 (the default branch) handles chunks of the first data segment, and
                    // stage 0 handles the second segment and then finishes initialization.
                    switch (stage) {
                        case 0: {
                            decrypted[count++] = value;
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = data.charAt(offset);
                                break;
                            }
                            // The tables are published only after both segments have been
                            // decrypted into the five-slot array, and stringCache is given the
                            // same size.
                            lookupStrings = decrypted;
                            stringCache = new String[5];
                            noPaddingCiphers = new HashMap(13);
                            // Decrypts the number table with the same key, without padding
                            final Cipher intCipher = Cipher.getInstance("DES/CBC/NoPadding");
                            final SecretKeyFactory intKeyFactory = SecretKeyFactory.getInstance("DES");
                            final byte[] intKeyBytes = new byte[8];
                            intKeyBytes[0] = (byte)(key >>> 56);
                            for (int i = 1; i < 8; ++i) {
                                intKeyBytes[i] = (byte)(key << i * 8 >>> 56);
                            }
                            intCipher.init(2, intKeyFactory.generateSecret(new DESKeySpec(intKeyBytes)), new IvParameterSpec(new byte[8]));
                            final long[] decryptedKeys = new long[3];
                            int keyCount = 0;
                            final String keyData = "";
                            final int keyDataLength = "".length();
                            int position = 0;
                            // Reads the key data eight characters at a time and fills
                            // decryptedKeys in order. Each value is assembled big-endian from the
                            // first eight bytes of the cipher output.
                            do {
                                final int start = position;
                                position += 8;
                                final byte[] bytes = keyData.substring(start, position).getBytes("ISO-8859-1");
                                final int index = keyCount++;
                                final long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                                final byte[] plain = intCipher.doFinal(new byte[0]);
                                decryptedKeys[index] = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                                        | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                                        | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
                            } while (position < keyDataLength);
                            keys = decryptedKeys;
                            intCache = new Integer[3];
                            // The array size and the index of the last token come from decrypted
                            // ints, and that slot's string from decryptString. The six literal
                            // tokens take slots 0 to 5.
                            final String[] tokens = new String[linkedInt0(13817, 0x270059d9a177ed1eL ^ key)];
                            tokens[0] = "[";
                            tokens[1] = "]";
                            tokens[2] = "{";
                            tokens[3] = "}";
                            tokens[4] = "@";
                            tokens[5] = "=";
                            tokens[linkedInt1(28770, 0x29a4a7c4751e2884L ^ key)] = linkedString0(20713, 0x54735fbaf4a88766L ^ key);
                            blockedTokens = Arrays.asList(tokens);
                            // Leaves both loops once the last table is built, which ends the
                            // static initializer.
                            break outer;
                        }
                        default: {
                            decrypted[count++] = value;
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = data.charAt(offset);
                                continue outer;
                            }
                            // The first segment is done, so the loop switches to the second data
                            // segment. It resets offset to -1 so the increment below lands on 0,
                            // and sets that segment's first chunk length to 16.
                            data = "";
                            dataLength = "".length();
                            chunkLength = '\u0010';
                            offset = -1;
                            break;
                        }
                    }
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    stage = 0;
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Returns its argument unchanged.
     */
    private static RuntimeException unwrap(final RuntimeException ex) {
        return ex;
    }
    
    /**
     * Decodes bytes in a UTF-8-like way. Values below 192 become one char each, so 128 to 191 pass
     * through as Latin-1 chars. A lead byte of 192 to 223 joins its 5 low bits with 6 bits of the
     * next byte. A byte of 224 or more joins 4+6+6 bits of three bytes, but only when at least two
     * bytes follow it; otherwise it is skipped without output. For example, C3 A9 gives (0x03 <<
     * 6) | 0x29 = 0xE9, the char é.
     */
    private static String bytesToString(final byte[] array) {
        final char[] array2 = new char[array.length];
        final int length = array.length;
        int i = 0;
        int n = 0;
        while (i < length) {
            final int n2 = 0xFF & (int)array[i];
            if (n2 < 192) {
                array2[n++] = (char)n2;
            }
            else if (n2 < 224) {
                array2[n++] = (char)(((char)(n2 & 0x1F) << 6) | (char)(array[++i] & 0x3F));
            }
            else if (i < array.length - 2) {
                array2[n++] = (char)(((char)(n2 & 0xF) << 12) | (char)(array[++i] & 0x3F) << 6 | (char)(array[++i] & 0x3F));
            }
            ++i;
        }
        return new String(array2, 0, n);
    }
    
    /**
     * The slot index is n ^ (low 15 bits of n2) ^ 0x407F, so a caller must pass a matching pair:
     * if the low bits of n2 are 0x407F, the index is n itself. On a cache miss it builds a DES key
     * from n2 in big-endian order and decrypts that lookupStrings entry. Setup errors are wrapped
     * in a RuntimeException with an empty message.
     */
    private static String decryptString(final int n, final long n2) {
        try {
            final int n3 = n ^ (int)(n2 & 0x7FFFL) ^ 0x407F;
            if (TabCompleteCheck.stringCache[n3] == null) {
                Object[] array;
                try {
                    final Long value = Thread.currentThread().getId();
                    array = (Object[]) TabCompleteCheck.paddedCiphers.get(value);
                    if (array == null) {
                        TabCompleteCheck.paddedCiphers.put(value, array = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) });
                    }
                }
                catch (final Exception ex) {
                    throw new RuntimeException("", ex);
                }
                final byte[] key = new byte[8];
                key[0] = (byte)(n2 >>> 56);
                for (int i = 1; i < 8; ++i) {
                    key[i] = (byte)(n2 << i * 8 >>> 56);
                }
                final SecretKey generateSecret = ((SecretKeyFactory)array[1]).generateSecret(new DESKeySpec(key));
                ((Cipher)array[0]).init(2, generateSecret, (IvParameterSpec)array[2]);
                final byte[] bytes = TabCompleteCheck.lookupStrings[n3].getBytes("ISO-8859-1");
                TabCompleteCheck.stringCache[n3] = bytesToString(((Cipher)array[0]).doFinal(bytes));
            }
            return TabCompleteCheck.stringCache[n3];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Runs once per call site. It decrypts the value, then replaces the site's target with a
     * constant that ignores the (int, long) arguments, so later calls through this site skip
     * decryption. It returns the value for the first call.
     */
    private static Object bootstrapString(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final Object[] array) {
        final String decryptString = decryptString((int)array[0], (long)array[1]);
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decryptString), 0, new Class<?>[] { Integer.TYPE, Long.TYPE }));
        return decryptString;
    }
    
    /**
     * Creates a call site whose first target is stringBootstrap with the lookup, the site and the
     * name bound in front. The call's own arguments are collected into an Object[], and
     * explicitCastArguments adapts the Object result to the site's declared type. The first
     * invocation therefore reaches bootstrapString, which rebinds the site.
     */
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringBootstrap().asCollector((Class)Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s }), methodType));
        }
        catch (Exception ex) {
            throw new RuntimeException(" : " + s + " : " + methodType.toString(), (Throwable)ex);
        }
        return mutableCallSite;
    }
    
    /**
     * Uses the same index scheme as decryptString with the constant 0x4F15 in place of 0x407F. It
     * takes bytes 4 to 7 of the cipher output as a big-endian int and caches it boxed in intCache.
     */
    private static int decryptInt(final int n, final long n2) {
        final int n3 = n ^ (int)(n2 & 0x7FFFL) ^ 0x4F15;
        if (TabCompleteCheck.intCache[n3] == null) {
            final byte[] key = new byte[0];
            final long n4 = TabCompleteCheck.keys[n3];
            final byte[] array = new byte[0];
            final Long value = Thread.currentThread().getId();
            Object[] array2 = (Object[]) TabCompleteCheck.noPaddingCiphers.get(value);
            byte[] doFinal;
            try {
                if (array2 == null) {
                    TabCompleteCheck.noPaddingCiphers.put(value, array2 = new Object[] { Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) });
                }
                final SecretKey generateSecret = ((SecretKeyFactory)array2[1]).generateSecret(new DESKeySpec(key));
                final Cipher cipher = (Cipher)array2[0];
                cipher.init(2, generateSecret, (IvParameterSpec)array2[2]);
                doFinal = cipher.doFinal(array);
            }
            catch (Exception ex) {
                throw new RuntimeException("", ex);
            }
            TabCompleteCheck.intCache[n3] = ((0xFF & doFinal[4]) << 24 | (0xFF & doFinal[5]) << 16 | (0xFF & doFinal[6]) << 8 | (0xFF & doFinal[7]));
        }
        return TabCompleteCheck.intCache[n3];
    }
    
    /**
     * The int counterpart of bootstrapString: it decrypts once, then rebinds the site to a
     * constant int that ignores the (int, long) arguments.
     */
    private static int bootstrapInt(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final Object[] array) {
        final int decryptInt = decryptInt((int)array[0], (long)array[1]);
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, decryptInt), 0, new Class<?>[] { Integer.TYPE, Long.TYPE }));
        return decryptInt;
    }
    
    /**
     * Builds an int call site the same way bootstrapCallSite does, but routes the first call to
     * intBootstrap.
     */
    private static CallSite bootstrapIntCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intBootstrap().asCollector((Class)Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s }), methodType));
        }
        catch (Exception ex) {
            throw new RuntimeException(" : " + s + " : " + methodType.toString(), (Throwable)ex);
        }
        return mutableCallSite;
    }
    
    /**
     * Throws any throwable without declaring it, since the generic cast is erased at runtime. The
     * RuntimeException return type only lets callers write "throw rethrow(t)"; the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
    
    /**
     * Creates its call site once, in slot 0, and keeps a LinkageError in that slot so later calls
     * rethrow the same error. The site is bound to the first result, so this helper must always be
     * called with the same argument pair. invokeExact needs the exact (int, long) to int
     * signature, which the cast supplies.
     */
    private static int linkedInt0(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(0, CallLinkage.site(intCallSiteBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (int)((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * Caches the call-site bootstrap handle in slot 1. A reflective failure is turned into the
     * matching LinkageError by failure and stored, so it is thrown again on each later call.
     */
    private static MethodHandle intCallSiteBootstrap() {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(TabCompleteCheck.class, "", callSiteBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callLinkage.get();
    }
    
    /**
     * The (Lookup, String, MethodType) to CallSite shape that the call-site bootstrap handles are
     * looked up with.
     */
    private static MethodType callSiteBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    /**
     * The (int, long) to int type that int call sites are created with and that linkedInt* invoke
     * exactly.
     */
    private static MethodType intSiteType() {
        return MethodType.methodType(Integer.TYPE, new Class[] { Integer.TYPE, Long.TYPE });
    }
    
    /**
     * Works like linkedInt0 with its own slot 2, so it caches a separate constant for its single
     * argument pair.
     */
    private static int linkedInt1(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, CallLinkage.site(intCallSiteBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (int)((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * The String form of linkedInt0, using slot 3 and stringCallSiteBootstrap, with one cached
     * value per site.
     */
    private static String linkedString0(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(3, CallLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * The string version of intCallSiteBootstrap, caching its handle in slot 4.
     */
    private static MethodHandle stringCallSiteBootstrap() {
        CallLinkage callLinkage = CallLinkage.cells.get(4);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(4, MethodHandles.lookup().findStatic(TabCompleteCheck.class, "", callSiteBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(4, null, CallLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) callLinkage.get();
    }
    
    /**
     * The (int, long) to String type that string call sites are created with and that
     * linkedString* invoke exactly.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }
    
    /**
     * Works like linkedString0 in slot 5; loadOptions calls it for the first config path segment.
     */
    private static String linkedString1(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(5);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(5, CallLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * Works like linkedInt0 in slot 6; loadOptions passes its result as the second argument of
     * getInt.
     */
    private static int linkedInt2(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(6);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(6, CallLinkage.site(intCallSiteBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (int)((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * Works like linkedString0 in slot 7; loadOptions calls it for the blocked-words path segment.
     */
    private static String linkedString2(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(7);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(7, CallLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * Works like linkedString0 in slot 8; checkTabComplete calls it for the label of the
     * typed-text flag detail.
     */
    private static String linkedString3(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(8);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(8, CallLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * Works like linkedString0 in slot 9; checkTabComplete calls it for the label of the
     * matched-word flag detail.
     */
    private static String linkedString4(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(9);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(9, CallLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * Caches in slot 10 the handle that string call sites first target before they are rebound to
     * a constant.
     */
    private static MethodHandle stringBootstrap() {
        CallLinkage callLinkage = CallLinkage.cells.get(10);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(10, MethodHandles.lookup().findStatic(TabCompleteCheck.class, "", stringBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(10, null, CallLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(10, null, linkageError);
            }
        }
        return (MethodHandle) callLinkage.get();
    }
    
    /**
     * Matches the bootstrapString signature, with the call's arguments collected into the trailing
     * Object[].
     */
    private static MethodType stringBootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }
    
    /**
     * Caches in slot 11 the handle that int call sites first target.
     */
    private static MethodHandle intBootstrap() {
        CallLinkage callLinkage = CallLinkage.cells.get(11);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(11, MethodHandles.lookup().findStatic(TabCompleteCheck.class, "", intBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(11, null, CallLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(11, null, linkageError);
            }
        }
        return (MethodHandle) callLinkage.get();
    }
    
    /**
     * Matches the bootstrapInt signature and returns int.
     */
    private static MethodType intBootstrapType() {
        return MethodType.methodType(Integer.TYPE, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }
    
    /**
     * Holds either a resolved value or the LinkageError raised while resolving it, one per slot.
     * keep uses compareAndSet and then reads the slot back, so when threads race the first stored
     * result wins and every caller gets that same instance.
     */
    private static final class CallLinkage
    {
        /**
         * Twelve slots, indexed 0 to 11 by the helper methods above; each index belongs to exactly
         * one of them.
         */
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallLinkage keep(final int index, final Object value, final LinkageError error) {
            CallLinkage.cells.compareAndSet(index, null, new CallLinkage(value, error));
            return CallLinkage.cells.get(index);
        }
        
        /**
         * Rethrows a stored error on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Calls a bootstrap handle with (lookup, name, type). The result must be a CallSite whose
         * target type equals args[2], the requested type. Errors pass through as they are, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... args) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Accepts only a handle with at least two parameters whose first is a Lookup. It converts
         * the handle's result to the class in args[2] by invoking identity on it, and wraps
         * non-Error throwables in BootstrapMethodError.
         */
        static Object constant(final MethodHandle methodHandle, final Object... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(methodHandle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective exception to the matching linkage error. A LinkageError cause is
         * returned as it is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError, with the
         * original cause (or the exception itself) attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Same unchecked rethrow as the outer rethrow, so errors raised by invokeExact reach
         * callers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // The length of 12 must cover every slot index the outer helpers use, 0 to 11.
            cells = new AtomicReferenceArray<CallLinkage>(12);
        }
    }
}
