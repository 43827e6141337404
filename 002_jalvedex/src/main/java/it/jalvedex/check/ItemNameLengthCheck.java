/*
 * Flags item events whose item has a display name longer than a configured limit. loadOptions
 * reads that limit from the plugin configuration. performCheck unpacks the player, a long seed and
 * the event and hands them on to checkItemNameLength, which reads the name tag, compares its
 * length with maxLength and, when it is too long, reports two flag entries and punishes. Each step
 * passes on a long derived by XOR from its caller's seed and the class key, and the same longs
 * select and decrypt the config path and flag labels from a two-stage DES string table. Lookups of
 * that table go through Linkage cells that link a call site once and then reuse it.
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.FileConfiguration;

public class ItemNameLengthCheck extends BaseCheck<ItemEvent> {
    /**
     * Inclusive upper bound on display name length, so a name of exactly maxLength characters
     * passes. It stays 0 until loadOptions runs, so before that any non-empty name exceeds it.
     */
    private int maxLength;
    
    public ItemNameLengthCheck(ProtocolPlayer player, CheckOptions options) {
        // the base check receives a key derived from the class key
        super(player, options, ItemNameLengthCheck.key ^ 0x3086a661e65aL ^ 0x396e5e53027dL);
    }
    
    @Override
    public void loadOptions(long seed) {
        // This key goes to buildPath together with the decrypted path text; the seed thus shapes
        // both the key and the path.
        final long pathKey = seed ^ 0x62caf2832f51L;
        final FileConfiguration config = this.getConfig(new Object[0]);
        // The path text comes from call-site cell 0, and what it decrypts to depends on both the
        // index and the seed passed in.
        final String path = configPathSite(42, 0xe9cc4492af92f1cL ^ seed);
        // Bukkit's getInt returns 0 when the path is missing, which leaves every non-empty name
        // over the limit.
        this.maxLength = config.getInt(this.buildPath(new Object[] { pathKey, path }));
    }
    
    @Override
    public CheckResult performCheck(Object[] o) {
        // The argument array must be laid out as [player, Long seed, event]; any other order fails
        // with a ClassCastException on these casts.
        final ProtocolPlayer player = (ProtocolPlayer)o[0];
        final long seed = (Long)o[1];
        final Object target = o[2];
        // The seed is re-keyed here, and checkItemNameLength then XORs in the class key; the two
        // steps together give the seed that check works with.
        final long passedKey = seed ^ 0x21fd6dbd606aL;
        final ItemEvent event = (ItemEvent)target;
        return checkItemNameLength(new Object[] { player, event, passedKey });
    }

    /**
     * Expects [player, ItemEvent, Long key] and returns ALLOW or DENY; punishment happens only on
     * the over-length path, before DENY is returned.
     */
    public CheckResult checkItemNameLength(Object[] o) {
        final ProtocolPlayer player = (ProtocolPlayer)o[0];
        final ItemEvent event =(ItemEvent)o[1];
        long seed = (Long)o[2];
        // XOR is its own inverse, so applying the class key here cancels it out of any key built
        // with it upstream.
        seed = ItemNameLengthCheck.key ^ seed;
        // Separate keys are derived for the tag read and for punishment, so each callee receives
        // its own value.
        final long readKey = seed ^ 0x3de811c27e06L;
        final long punishKey = seed ^ 0xde477601bffL;
        final ItemStackData item = event.getItemStack();
        // Static string array kept by ItemChunkCheck; its presence changes the outcome below.
        String[] strings = ItemChunkCheck.getStrings();
        // readStringTag yields an optional value; a missing name tag becomes null here.
        final String displayName = (String)NbtTagReader.readStringTag(new Object[] { readKey, item }).orElse(null);
        // With no display name and no ItemChunkCheck strings there is nothing to measure, so the
        // event passes.
        if (strings == null && displayName == null) {
            return CheckResult.ALLOW;
        }
        final int length = displayName.length();
        // A non-positive seed, or any ItemChunkCheck strings, denies the event before the length
        // comparison.
        if (seed <= 0L || strings != null) {
            return CheckResult.DENY;
        }
        // Example: with maxLength 32, a 40-character name is flagged and denied, while a
        // 32-character name is allowed.
        if (length > this.maxLength) {
            // The two flag entries pair a decrypted label with the measured length and a second
            // label with the name itself; the labels come from call-site cells 2 and 3.
            final FlagInfo[] info = { FlagInfo.of(lengthLabelSite(23587, 0x3c1527c6274ba7b8L ^ seed), length), FlagInfo.of(nameLabelSite(30515, 0x36ca9aaaece18cabL ^ seed), displayName) };
            // The punish call receives its own derived key, the event and the flag details.
            this.checkPunish(new Object[] { punishKey, event, info });
            return CheckResult.DENY;
        }
        return CheckResult.ALLOW;
    }
    
    
    /**
     * Holds the three entries of the table after the first decryption stage; each still needs a
     * second, seed-keyed decryption in decryptString.
     */
    private static final String[] strings;
    /**
     * Caches the second-stage results by slot, so each entry is decrypted at most once per slot.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to that thread's cipher, key factory and IV, so Cipher instances are not
     * shared across threads.
     */
    private static final Map cipherByThread;
    /**
     * Class key, mixed into every derived key above.
     */
    private static final long key;
    
    static {
        try {
            key = 86707067064722L;
            cipherByThread = new HashMap(13);
            // the string table is decrypted with a DES key derived from the class key
            final long tableKey = key ^ 0x665975e918b9L;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            // The key bytes are taken big-endian. Example: a tableKey of 0x0102030405060708 gives
            // bytes 01, 02, 03, 04, 05, 06, 07, 08.
            keyBytes[0] = (byte)(tableKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(tableKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight bytes long, the DES block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] table = new String[3];
            int count = 0;
            final String encrypted = "";
            int offset = -1;
            int length = "".length();
            char chunkLength = '\u0010';
            // each chunk is prefixed by its length, the first one is 16
            while (true) {
                ++offset;
                // ISO-8859-1 maps each char to exactly one byte from 0 to 255, so the ciphertext
                // bytes come back unchanged.
                final byte[] chunk = encrypted.substring(offset, offset + chunkLength).getBytes("ISO-8859-1");
                final String intern = decodeModifiedUtf8(cipher.doFinal(chunk)).intern();
                table[count++] = intern;
                // After each chunk, the char at offset gives the length of the next chunk, and the
                // pre-increment at the top of the loop skips that char. Example: the first chunk
                // spans 0 to 16, the length is read at 16, and the next chunk starts at 17.
                offset += chunkLength;
                if (offset >= length) {
                    break;
                }
                chunkLength = encrypted.charAt(offset);
            }
            strings = table;
            decryptedStrings = new String[3];
        }
        catch (Throwable t){
            throw rethrow(t);
        }
    }
    
    /**
     * The slot is index XOR the low 15 bits of seed XOR a constant, and it must land in 0 to 2 or
     * the array access throws. The seed itself, byte for byte, is the DES key for the second
     * stage.
     */
    private static String decryptString(final int index, final long seed) {
        try {
            final int slot = index ^ (int)(seed & 0x7FFFL) ^ 0x403e;
            if (ItemNameLengthCheck.decryptedStrings[slot] == null) {
                Object[] cipherState;
                try {
                    // Each thread builds its cipher triple once and reuses it on later calls.
                    final Long threadId = Thread.currentThread().getId();
                    cipherState = (Object[])ItemNameLengthCheck.cipherByThread.get(threadId);
                    if (cipherState == null) {
                        cipherState = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        ItemNameLengthCheck.cipherByThread.put(threadId, cipherState);
                    }
                }
                catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }
                final byte[] keyBytes = new byte[8];
                // Same big-endian byte layout as the static block, here taken from the seed.
                keyBytes[0] = (byte)(seed >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)(seed << i * 8 >>> 56);
                }
                final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                final SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(desKeySpec);
                ((Cipher)cipherState[0]).init(2, secretKey, (IvParameterSpec)cipherState[2]);
                final byte[] bytes = ItemNameLengthCheck.strings[slot].getBytes("ISO-8859-1");
                ItemNameLengthCheck.decryptedStrings[slot] = decodeModifiedUtf8(((Cipher)cipherState[0]).doFinal(bytes));
            }
            return ItemNameLengthCheck.decryptedStrings[slot];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Decodes a modified-UTF-8 byte array. Bytes below 0xC0 become one char each. Lead bytes 0xC0
     * to 0xDF take one continuation byte (5 bits plus 6 bits), and 0xE0 and above take two when at
     * least two bytes remain; otherwise the lead byte is dropped. Example: 0xC3 0xA9 gives
     * (0x03<<6)|0x29 = 0xE9, which is é. The char array never needs more slots than there are
     * bytes.
     */
    private static String decodeModifiedUtf8(final byte[] value) {
        int skip = 0;
        int size = 0;
        final char[] chars = new char[value.length];
        for (int i = 0; i < chars.length; ++i) {
            int b;
            if ((b = 0xFF & value[i]) < 192) {
                chars[size++] = (char) b;
            }
            else if (b < 224) {
                final char c = (char)(((char)(b & 0x1F) << 6 | (char)(value[++i] & 0x3F)));
                chars[size++] = c;
            }
            else if (i < chars.length - 2) {
                final char c = (char)(((char)(b & 0xF) << 12 | (char)(value[++i] & 0x3F) << 6 | (char)(value[++i] & 0x3F)));
                chars[size++] = c;
            }
        }
        return new String(chars, skip, size);
    }
    
    /**
     * Decrypts once, then retargets the call site to a constant handle that ignores its (int,
     * long) arguments, so later calls return the cached string directly.
     */
    private static Object bootstrapStringConstant(final MethodHandles.Lookup callerLookup, final MutableCallSite mutableCallSite, final String s, final Object[] args) {
        final int index = (Integer)args[0];
        final long longValue = (Long)args[1];
        final String decryptString = decryptString(index, longValue);
        final MethodHandle constant = MethodHandles.constant(String.class, decryptString);
        final MethodHandle dropArguments = MethodHandles.dropArguments(constant, 0, new Class[] { Integer.TYPE, Long.TYPE });
        mutableCallSite.setTarget(dropArguments);
        return decryptString;
    }
    
    /**
     * Its parameters, (Lookup, String, MethodType) returning CallSite, match
     * bootstrapCallSiteType. The initial target collects the (int, long) arguments into an
     * Object[] and calls bootstrapStringConstant with the lookup, the site and the name prebound;
     * explicitCastArguments adapts the Object result to String. The first invocation therefore
     * relinks the site.
     */
    private static CallSite bootstrapMethodCall(final MethodHandles.Lookup callerLookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            final MethodHandle arguments = MethodHandles.insertArguments(bootstrapStringConstantHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { callerLookup, mutableCallSite, s });
            final MethodHandle asType = MethodHandles.explicitCastArguments(arguments, methodType);
            mutableCallSite.setTarget(asType);
            return mutableCallSite;
        }
        catch (Exception cause) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ").append(methodType.toString()).toString(), cause);
        }
    }
    
    /**
     * Because of erasure the cast to T does nothing at run time, so checked throwables propagate
     * without being declared; returning RuntimeException lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
    
    /**
     * Links cell 0 on first use with type (int, long) returning String. A LinkageError is stored
     * in the cell so that every later call throws the same error. invokeExact requires exactly
     * that type, which is why the arguments are int and long and the result is cast to String.
     */
    private static String configPathSite(final int index, final long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", getDecryptStringMethodType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Cell 1 holds the bootstrap handle; a reflective failure is converted into the matching
     * LinkageError before it is stored.
     */
    private static MethodHandle bootstrapCallSiteHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ItemNameLengthCheck.class, "", bootstrapCallSiteType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapCallSiteType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType getDecryptStringMethodType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }
    
    /**
     * Same linking scheme as configPathSite, using cell 2.
     */
    private static String lengthLabelSite(final int index, final long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", getDecryptStringMethodType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Same linking scheme as configPathSite, using cell 3.
     */
    private static String nameLabelSite(final int index, final long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", getDecryptStringMethodType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Cell 4 holds the handle invoked by each call site's initial target.
     */
    private static MethodHandle bootstrapStringConstantHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(ItemNameLengthCheck.class, "", bootstrapStringConstantType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapStringConstantType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    // caches linked call sites and handles, or the error raised while linking them
    private static final class Linkage {
        /**
         * Five slots indexed 0 to 4, one for each call site or handle above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a value only into an empty cell, so when threads race on first
         * use, all of them return whichever Linkage was stored first.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals the
         * requested type in args[2]. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object invokeWithArguments = bootstrap.invokeWithArguments(args);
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

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns reflective exceptions into the matching LinkageError subclass, with
         * IncompatibleClassChangeError as the default. An existing LinkageError cause is returned
         * as is; otherwise the original cause, or the exception itself, becomes the cause.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError cause = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                cause = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                cause = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                cause = new NoSuchFieldError(ex.getMessage());
            }
            cause.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return cause;
        }

        /**
         * Same erasure trick as rethrow, used to pass on whatever an invoked handle throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
