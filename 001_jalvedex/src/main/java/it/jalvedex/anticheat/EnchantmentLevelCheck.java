/*
 * Screens creative-inventory action packets by checking each enchantment on the carried item stack
 * against a configured minimum and maximum level. loadOptions fills minLevel and maxLevel from
 * configuration. performCheck reorders its arguments for checkEnchantments, which reports and
 * denies the first out-of-range level. Configuration paths and flag labels are stored encrypted;
 * decryptString decrypts one entry of a four-entry table per index, keyed by its long argument,
 * and caches it. getString0 to getString3 reach decryptString through lazily linked
 * MutableCallSites, whose handles and linkage errors are memoised in CallSiteLinkage cells.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.enchantment.Enchantment;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCreativeInventoryAction;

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

public class EnchantmentLevelCheck extends AbstractCheck<WrapperPlayClientCreativeInventoryAction>
{
    /**
     * Inclusive upper bound, so a level above it is flagged. It is set by loadOptions and is zero
     * until then, so with the default every level of 1 or more is out of range.
     */
    private int maxLevel;
    /**
     * Inclusive lower bound, so a level below it is flagged; with minLevel 1 and maxLevel 5 the
     * accepted levels are 1 through 5.
     */
    private int minLevel;
    /**
     * Base value from which every key in this class is derived by XOR with a constant: the table
     * key at class load, and the per-call values in loadOptions and checkEnchantments.
     */
    private static final long xorKey;
    /**
     * Ciphertexts produced by the static initializer, one per string index, held as ISO-8859-1
     * strings so each char maps back to exactly one byte when decryptString calls getBytes.
     */
    private static final String[] encodedStrings;
    /**
     * Plaintexts parallel to encodedStrings; a null slot means that index has not been decrypted
     * yet.
     */
    private static final String[] decodedCache;
    
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so a Cipher, which holds
     * mutable state between init and doFinal, is only reused on the thread that created it.
     */
    private static final Map callSiteCache;

    // Decrypts the encoded string table once at class load
    static {
        try {
            xorKey = 122299136414461L;
            callSiteCache = new HashMap(13);
            // The class-load key is xorKey XOR a constant. The loop below splits it into eight
            // bytes, most significant first; for example 0x0102030405060708 gives bytes 01 through
            // 08.
            final long decryptKey = xorKey ^ 0x1dabe6c08349L;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(decryptKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then unsigned right by 56 isolates the i-th byte
                // counted from the top.
                keyBytes[i] = (byte)(decryptKey << i * 8 >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            final SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            // Mode 2 is Cipher.DECRYPT_MODE; CBC needs an IV, here eight zero bytes, and doFinal
            // strips the PKCS5 padding.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            final String[] array = new String[4];
            int beginIndex = 0;
            String substring = "";
            int endIndex = substring.length();
            // next is the length of the chunk to read and length is the cursor; starting the
            // cursor at -1 lets the pre-increment land on index 0, so the first chunk spans
            // characters 0 to 39.
            int next = 40;
            int length = -1;
            outer:
            while (true) {
                ++length;
                String s = substring.substring(length, length + next);
                int n3 = -1;
                while (true) {
                    // Each chunk is decrypted, decoded by decodeModifiedUtf85 and interned before
                    // being stored in the next free slot of the result array.
                    final String intern = decodeModifiedUtf85(cipher.doFinal(s.getBytes("ISO-8859-1"))).intern();
                    // n3 tracks which packed string is being read, -1 for the first and 0 for the
                    // second. A finished first string switches to the second, while a finished
                    // second string publishes the table.
                    switch (n3) {
                        case 0:
                            array[beginIndex++] = intern;
                            if ((length += next) < endIndex) {
                                // After a chunk the cursor sits on a character whose value is the
                                // next chunk's length, and that chunk starts one past it; with the
                                // first chunk ending at 40, a char value L there makes the next
                                // chunk span 41 to 40+L.
                                next = substring.charAt(length);
                                break;
                            }
                            // The static finals are assigned only after both strings are
                            // exhausted; decodedCache gets the same four slots.
                            encodedStrings = array;
                            decodedCache = new String[4];
                            break outer;
                        default:
                            array[beginIndex++] = intern;
                            if ((length += next) < endIndex) {
                                next = substring.charAt(length);
                                continue outer;
                            }
                            substring = "";
                            endIndex = substring.length();
                            // The second packed string begins with a chunk of 16 characters
                            // instead of 40.
                            next = 16;
                            length = -1;
                            break;
                    }
                    ++length;
                    s = substring.substring(length, length + next);
                    n3 = 0;
                }
            }
        }
        catch (Throwable t) {
            // Any failure, including checked crypto exceptions, is rethrown as is, and the JVM
            // then reports it as a class initialization failure.
            throw rethrow(t);
        }
    }
    
    public EnchantmentLevelCheck(final ProtocolPlayer profile, final CheckOptions options) {
        super(profile, options);
    }
    
    @Override
    public void loadOptions() {
        try {
            // key and pathKey are derived from xorKey with fixed constants. key also feeds the
            // long argument of each string getter, and pathKey is passed as the first element of
            // every buildPath array.
            final long key = EnchantmentLevelCheck.xorKey ^ 0x1a7f906d3205L;
            final long pathKey = key ^ 0x12b60861d41cL;
            final String[] array = CreativeInventoryCheck4.getKeys();
            final FileConfiguration config = getConfig(new Object[0]);
            // Index 173 with the derived long selects and decrypts the path segment used for
            // maxLevel; the same pair always yields the same cached string.
            final String s = getString0(173, 0x39a3a3169878ace6L ^ key);
            final Object[] array2 = new Object[2];
            array2[1] = s;
            array2[0] = pathKey;
            // Bukkit's getInt returns 0 when the built path is absent, so a missing entry sets
            // maxLevel to 0.
            this.maxLevel = config.getInt(buildPath(array2));
            try {
                final FileConfiguration config1 = getConfig(new Object[0]);
                final String s1 = getString1(16677, 0x7f1c9d1e77ceed6dL ^ key);
                // minLevel is read in a nested try, so a RuntimeException here passes through
                // unwrapException before the outer catch rethrows it.
                this.minLevel = config1.getInt(buildPath(new Object[] { pathKey, s1 }));
                // When PacketWrapper.TY() returns null, CreativeInventoryCheck4.setKeys receives a
                // fresh three-element array. checkEnchantments reads
                // CreativeInventoryCheck4.getKeys() and stops checking levels when it is non-null.
                if (PacketWrapper.TY() == null) {
                    CreativeInventoryCheck4.setKeys(new String[3]);
                }
                return;
            }
            catch (RuntimeException ex) {
                throw unwrapException(ex);
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    // Flags items whose enchantment levels lie outside the configured range
    public CheckResult checkEnchantments(final Object[] array) {
        // Arguments arrive by position: the player at 0, the packet at 1 and a boxed long at 2, as
        // performCheck builds them. Any other order fails with ClassCastException.
        final ProtocolPlayer profile = (ProtocolPlayer)array[0];
        final WrapperPlayClientCreativeInventoryAction wrapperPlayClientCreativeInventoryAction = (WrapperPlayClientCreativeInventoryAction)array[1];
        // n is the caller's long XOR xorKey and must be positive for the check to go on; n2 is
        // derived from it for handleViolation.
        final long n = (long)array[2] ^ EnchantmentLevelCheck.xorKey;
        final long n2 = n ^ 0x99fce015a6cL;
        final String[] keys = CreativeInventoryCheck4.getKeys();
        try {
            // Enchantments are read against the player's client version; an item with none ends
            // the loop at once, and the method returns ALLOW.
            for (final Enchantment enchantment : wrapperPlayClientCreativeInventoryAction.getItemStack().getEnchantments(profile.getUser().getClientVersion())) {
                final int level = enchantment.getLevel();
                // A non-null key array stops the loop at the first enchantment, so the method
                // returns ALLOW without comparing any level.
                if (keys != null) {
                    break;
                }
                // This line is reached only with keys null, so it denies just when n is zero or
                // negative.
                if (keys != null || n <= 0L) {
                    return CheckResult.DENY;
                }
                // The range test is inclusive at both ends. With minLevel 1 and maxLevel 5, level
                // 7 skips this block and is flagged, 3 passes both tests and continues, and 0
                // falls through to the flag below.
                if (level <= this.maxLevel) {
                    if (n <= 0L || keys != null) {
                        return CheckResult.DENY;
                    }
                    if (level >= this.minLevel) {
                        continue;
                    }
                }
                // The flag records the enchantment type's name and the offending level, each under
                // a decrypted label; these getters take n, not key, as their long seed.
                final FlagInfo[] array2 = { FlagInfo.of(getString2(12230, 0x5d8c954e9a801cfcL ^ n), enchantment.getType().getName()), FlagInfo.of(getString3(7676, 0x1426a03b1af5aec5L ^ n), level) };
                // Only the first out-of-range enchantment is reported, since the method returns
                // right after it.
                this.handleViolation(new Object[] { n2, wrapperPlayClientCreativeInventoryAction, array2 });
                return CheckResult.DENY;
            }
        }
        catch (Exception ex) {
            // Any exception thrown while reading the item or its enchantments ends the check as
            // ALLOW instead of propagating.
            return CheckResult.ALLOW;
        }
        return CheckResult.ALLOW;
    }
    
    @Override
    public CheckResult performCheck(final Object[] array) {
        final ProtocolPlayer profile = (ProtocolPlayer)array[0];
        // Here the long sits at index 1 and is XORed with a constant. checkEnchantments XORs it
        // again with xorKey, so the value tested there for positivity is the caller's long XOR
        // both constants.
        final long n = (long)array[1] ^ 0x242a179f0913L;
        final WrapperPlayClientCreativeInventoryAction wrapperPlayClientCreativeInventoryAction = (WrapperPlayClientCreativeInventoryAction)array[2];
        // Rebuilds the array in checkEnchantments' order: player, packet, long.
        return this.checkEnchantments(new Object[] { profile, (WrapperPlayClientCreativeInventoryAction)wrapperPlayClientCreativeInventoryAction, n });
    }
    
    /**
     * Returns its argument unchanged, so the caller's throw statement rethrows the same exception.
     */
    private static Exception unwrapException(final Exception ex) {
        return ex;
    }
    
    /**
     * Turns UTF-8 style bytes into chars: a byte below 0xC0 becomes one char, 0xC0 to 0xDF starts
     * a two-byte sequence, and 0xE0 and above starts a three-byte one. For example, C3 A9 gives
     * 0xE9 and E2 82 AC gives 0x20AC.
     */
    private static String decodeModifiedUtf85(final byte[] array) {
        final int length = array.length;
        // Each byte yields at most one char, so the byte count is always enough room; n2 counts
        // the chars actually written.
        final char[] array2 = new char[length];
        int n2 = 0;
        int i = 0;
        while (i < length) {
            final int n3 = 0xFF & array[i];
            Label_0127: {
                if (n3 < 192) {
                    array2[n2++] = (char)n3;
                }
                else {
                    if (n3 >= 224) {
                        // A three-byte lead with fewer than two bytes after it is skipped without
                        // output.
                        if (i < length - 2) {
                            array2[n2++] = (char)(((char)(n3 & 0xF) << 12 | (char)(array[++i] & 0x3F) << 6) | (char)(array[++i] & 0x3F));
                            break Label_0127;
                        }
                        break Label_0127;
                    }
                    array2[n2++] = (char)(((char)(n3 & 0x1F) << 6) | (char)(array[++i] & 0x3F));
                }
            }
            ++i;
        }
        return new String(array2, 0, n2);
    }
    
    /**
     * The index is n XOR the low 15 bits of n2 XOR 0xCB1; for example, n 0xCB3 with n2's low bits
     * equal to 1 gives 3. An index outside 0 to 3 throws from the array access and is rethrown,
     * and the whole of n2 serves as the DES key.
     */
    private static String decryptString(final int n, final long n2) {
        try {
            final int n3 = n ^ (int)(n2 & 0x7FFFL) ^ 0xCB1;
            if (EnchantmentLevelCheck.decodedCache[n3] == null) {
                Object[] array;
                try {
                    final Long value = Thread.currentThread().getId();
                    array = (Object[])EnchantmentLevelCheck.callSiteCache.get(value);
                    if (array == null) {
                        // The first use on a thread creates its cipher objects, and later calls on
                        // that thread reuse them.
                        array = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        EnchantmentLevelCheck.callSiteCache.put(value, array);
                    }
                }
                catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }
                final byte[] key = new byte[8];
                // The key bytes are n2 split most significant first, as in the static initializer.
                key[0] = (byte)(n2 >>> 56);
                for (int i = 1; i < 8; ++i) {
                    key[i] = (byte)(n2 << i * 8 >>> 56);
                }
                final DESKeySpec desKeySpec = new DESKeySpec(key);
                final SecretKey secretKey = ((SecretKeyFactory)array[1]).generateSecret(desKeySpec);
                ((Cipher)array[0]).init(2, secretKey, (IvParameterSpec)array[2]);
                // The plaintext is cached, so later calls with the same index return it without
                // touching the cipher.
                EnchantmentLevelCheck.decodedCache[n3] = decodeModifiedUtf85(((Cipher)array[0]).doFinal(EnchantmentLevelCheck.encodedStrings[n3].getBytes("ISO-8859-1")));
            }
            return EnchantmentLevelCheck.decodedCache[n3];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Decrypts once from the first call's int and long, then retargets the call site to a constant
     * handle that ignores both arguments. Every later invocation of that site returns the cached
     * string directly.
     */
    private static Object bootstrapString(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final Object[] array) {
        final String decryptString = decryptString((int)array[0], (long)array[1]);
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant((Class)String.class, (Object)decryptString), 0, new Class[] { Integer.TYPE, Long.TYPE }));
        return decryptString;
    }
    
    /**
     * Builds a MutableCallSite of the requested type. Its first target gathers the call's
     * arguments into an Object array and passes them, after the lookup, the site and the name, to
     * the handle from bootstrapStringHandle; explicitCastArguments adapts that Object-returning
     * handle to methodType.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            final MethodHandle receiver = bootstrapStringHandle();
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(receiver.asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s }), methodType));
        }
        catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(s).append("").append(methodType.toString()).toString(), ex);
        }
        return mutableCallSite;
    }

    /**
     * Throws t as if it were unchecked: the cast to T is erased, so checked exceptions leave
     * without wrapping, and the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Links cell 0 once, then calls its site with exactly an int and a long; invokeExact needs the
     * String cast to match the site's return type. A LinkageError during linking is stored, so
     * every later call rethrows it.
     */
    private static String getString0(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
            }
            catch (LinkageError callSiteError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, callSiteError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Resolves and memoises in cell 1 a static handle of bootstrapType's shape. failure turns
     * reflective errors into the matching LinkageError, which is stored, and a filled cell is not
     * retried.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EnchantmentLevelCheck.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError callSiteError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, callSiteError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    /**
     * This is the shape of every string getter: int and long in, String out.
     */
    private static MethodType stringIntType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }
    
    /**
     * Uses the same scheme as getString0, on cell 2.
     */
    private static String getString1(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
            }
            catch (LinkageError callSiteError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, callSiteError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Uses the same scheme as getString0, on cell 3.
     */
    private static String getString2(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
            }
            catch (LinkageError callSiteError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, callSiteError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Uses the same scheme as getString0, on cell 4.
     */
    private static String getString3(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
            }
            catch (LinkageError callSiteError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, callSiteError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Memoises in cell 5 the handle that bootstrap installs as each site's first target.
     */
    private static MethodHandle bootstrapStringHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(EnchantmentLevelCheck.class, "", bootstrapStringType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError callSiteError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, callSiteError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }
    
    private static MethodType bootstrapStringType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }
    
    /**
     * A write-once memo cell holding either a linked value or the LinkageError from linking it.
     * Cells 0, 2, 3 and 4 hold the call sites of getString0 to getString3, cell 1 holds the
     * bootstrap handle, and cell 5 holds the bootstrapString handle.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<>(6);
        }
        
        CallSiteLinkage(final Object _value, final LinkageError _error) {
            super();
            this.value = _value;
            this.error = _error;
        }
        
        static CallSiteLinkage keep(final int n, final Object o, final LinkageError error) {
            // compareAndSet only fills an empty cell, so when threads race, the first stored
            // result wins and every caller gets that one back.
            EnchantmentLevelCheck.CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, error));
            return EnchantmentLevelCheck.CallSiteLinkage.cells.get(n);
        }
        
        Object get() {
            // A stored error is thrown on each access, so a failed link keeps failing the same
            // way.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Follows the invokedynamic linkage rules: the bootstrap result must be a CallSite whose
         * target type equals the requested type at array[2]. Errors pass through, and anything
         * else is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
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
         * Runs a bootstrap handle that must take a Lookup first and have at least two parameters,
         * then casts its result to the class at array[2] through an identity handle, so a wrong
         * result type fails as a wrapped ClassCastException.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective exception to its LinkageError counterpart. A LinkageError cause is
         * returned as is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become IllegalAccessError, NoSuchMethodError and NoSuchFieldError,
         * and anything else becomes IncompatibleClassChangeError.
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
            // The cause is the original exception's cause when there is one, otherwise the
            // exception itself.
            linkageError.initCause((Throwable)((ex.getCause() == null) ? ex : ex.getCause()));
            return linkageError;
        }
        
        /**
         * The same unchecked rethrow as the outer rethrow, used when invoking a linked site fails.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
