/*
 * Flags checked data when an integer computed by a subclass falls outside the range from 0 up to,
 * but not including, the size of a list found at class load. The static initializer decrypts a
 * table of strings with DES/CBC and fetches some of them, through cached call sites, as the class,
 * method and field names that lead by reflection to that list. If any step of that lookup throws,
 * the error is only printed, and the null list makes every check pass. performCheck denies while
 * the shared state is nonzero, allows in-range values, and otherwise reports the value and the
 * size through handleViolation before denying. Each string lookup goes through a lazily built
 * MutableCallSite whose target decrypts the string on first use and is then rebound to a constant.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.mi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A check that flags when the value computed for the checked data lies outside
 * the range given by the size of a shared list.
 *
 * @param <T> type of the checked data
 */
public abstract class PacketCheck<T> extends AbstractCheck<T> {
    /**
     * Set only by the static initializer from a reflectively read field. It stays null if that
     * lookup threw, and performCheck then allows every input.
     */
    private static List<?> sharedList;
    /**
     * Shared by every instance; read through getFlagCode. Any nonzero value makes performCheck
     * deny and getLevel return 0.
     */
    private static int state;
    /**
     * Holds the six first-level plaintexts from the initializer, which decryptString decrypts a
     * second time under a key built from each call's seed.
     */
    private static final String[] strings;
    /**
     * Per-slot results of decryptString, with the same indices as strings; a slot is computed on
     * first request and reused after that.
     */
    private static final String[] decodedCache;
    /**
     * Keyed by thread id, so each thread reuses its own Cipher, key factory and IV instead of
     * sharing one stateful Cipher.
     */
    private static final Map threadCiphers;

    static {
        try {
            // The DES key for the first decryption pass. The same value is XORed with fixed masks
            // below to form the seeds passed to the resolve calls.
            long key = 0x1b015325cf2fL ^ 0x8c0ee04f36dL;
            threadCiphers = new HashMap<>(13);
            // Resets the shared state to 0 before any check can read it.
            setLevel(0);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the long big-endian into eight key bytes; byte i is (key << 8i) >>> 56, so
            // for 0x0102030405060708 byte 1 is 0x02.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Room for six plaintexts, matching the length of decodedCache.
            String[] parts = new String[6];
            int count = 0;
            String data = "";
            int dataLength = ""
                    .length();
            // Length of the first record only; each later length is read from the character that
            // follows the previous record.
            int chunkLength = 32;
            int offset = -1;

            outer:
            while (true) {
                offset++;
                // Chars are taken as ISO-8859-1 below, so each char of a record maps to exactly
                // one ciphertext byte.
                String chunk = data.substring(offset, offset + chunkLength);
                // -1 routes every record of the first data block to the default branch; after that
                // block ends, stage becomes 0 for the second block.
                int stage = -1;

                while (true) {
                    byte[] plain = cipher.doFinal(chunk.getBytes("ISO-8859-1"));
                    // Interning makes equal plaintexts share one String instance.
                    String value = decodeUtf8(plain).intern();
                    switch (stage) {
                        case 0:
                            parts[count++] = value;
                            // Skips past the record; if data remains, the char at the new offset
                            // holds the next record's length, and the increment after the switch
                            // steps over it.
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = data.charAt(offset);
                                break;
                            }

                            // All records are done, so the plaintexts are published for
                            // decryptString.
                            strings = parts;
                            decodedCache = new String[6];

                            try {
                                // The index and key ^ mask become a cache slot and a DES key
                                // inside decryptString, so changing either changes which string
                                // comes back.
                                String className = resolveClassName(23235, key ^ 0x4ae63441a88c2031L);
                                Class<?> holderClass = Class.forName(className);
                                String methodName = resolveMethodName(9406, key ^ 0x7c7135d39c1e5e49L);
                                // Calls a public static no-argument method on the resolved class
                                // to obtain the object that starts the chain.
                                Object holder = holderClass.getMethod(methodName).invoke(null);
                                Class<?> holderType = holder.getClass();
                                String targetMethodName = resolveMethodNameOf(8180, key ^ 0x7af72b87fbd8e500L);
                                Class[] noParameters = new Class[0];
                                // The name returned here is looked up as a public no-argument
                                // method on the holder's runtime class and invoked on the holder.
                                String resolvedMethodName = mi.b(targetMethodName, holderType, noParameters);
                                Object target = holderType.getMethod(resolvedMethodName, noParameters).invoke(holder);
                                Class<?> targetType = target.getClass();
                                String fieldName = resolveFieldName(25049, key ^ 0x2ae40be6dae99b2cL);
                                String resolvedFieldName = mi.c(targetType, fieldName);
                                Field field = targetType.getDeclaredField(resolvedFieldName);
                                // Needed because getDeclaredField can return a private field that
                                // could not otherwise be read.
                                field.setAccessible(true);
                                // Unchecked cast; only size() is ever used, so the element type
                                // does not matter.
                                sharedList = (List) field.get(target);
                            } catch (Exception e) {
                                // Any failure in the chain is printed and swallowed, leaving
                                // sharedList null.
                                e.printStackTrace();
                            }
                            // Leaves both loops once the second block is exhausted.
                            break outer;
                        default:
                            parts[count++] = value;
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = data.charAt(offset);
                                continue outer;
                            }

                            // Switches to the second data block and restarts at offset -1, so the
                            // increment below lands on its first length char.
                            data = "";
                            dataLength = ""
                                    .length();
                            chunkLength = 32;
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    stage = 0;
                }
            }
        } catch (Throwable t) {
            // rethrow throws the original Throwable without wrapping, so a cipher or encoding
            // failure stops class initialization.
            throw rethrow(t);
        }
    }

    /**
     * Creates a new packet check.
     *
     * @param player  player associated with this check
     * @param options check options
     */
    public PacketCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public CheckResult performCheck(Object[] args) {
        // Expected layout: [0] player, [1] boxed long seed, [2] data; other types fail with
        // ClassCastException.
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long seed = (Long) args[1];
        T data = (T) args[2];
        // Passed as the first element of the violation arguments.
        long flagSeed = seed ^ 0x428f250b4182L;
        int flagCode = getFlagCode();

        try {
            // With no list there is no range to test, so every input is allowed.
            if (sharedList == null) {
                return CheckResult.ALLOW;
            }
        } catch (RuntimeException e) {
            // unwrap16 returns its argument, so the exception propagates unchanged.
            throw unwrap16(e);
        }

        int value = this.computeFlagValue(new Object[]{data});
        // Read on each call, so changes in the list's size take effect on the next check.
        int size = sharedList.size();

        try {
            // A nonzero shared state denies without computing a report.
            if (flagCode != 0) {
                return CheckResult.DENY;
            }
            // Example: with size 5, value 3 is allowed, while 5 or -1 falls through to the report;
            // a negative seed denies without a report.
            if (value >= 0) {
                if (seed < 0L || flagCode != 0) {
                    return CheckResult.DENY;
                }
                if (value < size) {
                    return CheckResult.ALLOW;
                }
            }

            // Two entries carry the computed value and the list size under names fetched through
            // the resolve methods, whose keys depend on the caller's seed.
            FlagInfo[] infos = {FlagInfo.of(resolveFlagNameA(29785, 0x226ecbb7cdad968eL ^ seed), value),
                    FlagInfo.of(resolveFlagNameB(16292, 0x65e57b1e62aa5d76L ^ seed), size)};
            // Slot order is flagSeed, data, infos; the back-to-front filling does not matter.
            Object[] flagArgs = new Object[3];
            flagArgs[2] = infos;
            flagArgs[1] = data;
            flagArgs[0] = flagSeed;
            handleViolation(flagArgs);
        } catch (RuntimeException e) {
            throw unwrap16(e);
        }

        // Reached only after handleViolation has been called.
        return CheckResult.DENY;
    }

    /**
     * Computes a value for the given data. The check flags when the value is negative
     * or not below the size of the shared list.
     *
     * @param data checked data
     * @return the computed value
     */
    public abstract int computeFlagValue(Object[] data);

    /**
     * Static, so it changes the outcome of every instance's next check.
     */
    public static void setLevel(int level) {
        PacketCheck.state = level;
    }

    public static int getFlagCode() {
        return state;
    }

    /**
     * Returns 10 while the shared state is 0, and 0 for any other state.
     */
    public static int getLevel() {
        int value = getFlagCode();
        try {
            if (value!=0) {
                return 0;
            } else {
                return 10;
            }
        } catch (RuntimeException e) {
            throw unwrap16(e);
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static RuntimeException unwrap16(RuntimeException cause) {
        return cause;
    }

    /**
     * Decodes bytes in the UTF-8 style: bytes below 0xC0 become one char each, 0xC0 to 0xDF lead a
     * two-byte form, and higher bytes lead a three-byte form. Example: 0xC3 0xA9 gives ((0x03) <<
     * 6) | 0x29 = 233. The output never exceeds the input length, so chars is sized to inLen.
     */
    private static String decodeUtf8(byte[] data) {
        int inLen = data.length;
        int outPos = 0;
        char[] chars = new char[inLen];
        int i = 0;

        while(true) {
            while(i < inLen) {
                int c = 255 & data[i++];
                if (c < 192) {
                    chars[outPos++] = (char)c;
                } else if (c < 224) {
                    chars[outPos++] = (char)(((char)(c & 31) << 6) | (char)(data[i++] & 63));
                } else if (i < inLen - 1) {
                    chars[outPos++] = (char)(((char)(c & 15) << 12) | ((char)(data[i++] & 63) << 6) | (char)(data[i++] & 63));
                }
            }

            return new String(chars, 0, outPos);
        }
    }

    private static String decryptString(int index, long seed) {
        try {
            // Only the low 15 bits of seed choose the slot, while all 64 bits form the DES key.
            int cacheIndex = index ^ (int)(seed & 32767L) ^ 18101;
            if (decodedCache[cacheIndex] == null) {
                Object[] cipher;
                try {
                    // Thread ids key the per-thread cipher state, so concurrent callers do not
                    // share one Cipher.
                    long tid = Thread.currentThread().getId();
                    cipher = (Object[])threadCiphers.get(tid);
                    if (cipher == null) {
                        cipher = new Object[3];
                        cipher[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipher[1] = SecretKeyFactory.getInstance("DES");
                        cipher[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(tid, cipher);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                // Same big-endian split as in the static initializer.
                byte[] keyBytes = new byte[]{
                        (byte)(int)(seed >>> 56),
                        (byte)(int)(seed << 8 >>> 56),
                        (byte)(int)(seed << 16 >>> 56),
                        (byte)(int)(seed << 24 >>> 56),
                        (byte)(int)(seed << 32 >>> 56),
                        (byte)(int)(seed << 40 >>> 56),
                        (byte)(int)(seed << 48 >>> 56),
                        (byte)(int)(seed << 56 >>> 56)
                };

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory)cipher[1]).generateSecret(keySpec);
                ((Cipher)cipher[0]).init(2, secretKey, (IvParameterSpec)cipher[2]);

                // The stored value goes back to bytes through ISO-8859-1, one byte per char,
                // before the second decryption.
                byte[] encrypted = strings[cacheIndex].getBytes("ISO-8859-1");
                decodedCache[cacheIndex] = decodeUtf8(((Cipher)cipher[0]).doFinal(encrypted));
            }

            return decodedCache[cacheIndex];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Decrypts once, then replaces the site's target with a constant that ignores the int and
     * long, so later calls skip decryption; this first call returns the value itself.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decryptString(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, new Class[]{Integer.TYPE, Long.TYPE}));
        return value;
    }

    /**
     * The initial target gathers the int and long into an Object[], prepends lookup, site and
     * name, and calls bootstrapConstant; explicitCastArguments adapts the Object result to String.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle handle = bootstrapConstantHandle();
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, site, name});
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + "" + name + "" + type.toString(), e);
        }
    }

    /**
     * The erased cast lets any Throwable pass without a checked declaration; it never returns, and
     * the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    // Cached call sites for the encrypted strings; cells 1 and 7 hold the bootstrap method handles.
    private static String resolveClassName(int msgVal, long maskVal) {
        // Cell 0 is built on first use. A LinkageError raised while building it is cached and
        // rethrown on every later call.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(0, null, err);
            }
        }
        try {
            // invokeExact requires exactly (int, long)String, the type from stringSiteType.
            return (String)((CallSite)cache.get()).getTarget().invokeExact(msgVal, maskVal);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapCallSiteHandle() {
        // Cell 1; a failed lookup is converted by failure() into a LinkageError, which is cached.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandle h = MethodHandles.lookup()
                        .findStatic(PacketCheck.class, "", bootstrapCallSiteType());
                cache = CallSiteCache.keep(1, h, null);
            } catch (ReflectiveOperationException re) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(re));
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(1, null, err);
            }
        }
        return (MethodHandle)cache.get();
    }

    /**
     * Matches the signature of bootstrapCallSite.
     */
    private static MethodType bootstrapCallSiteType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The type of every resolve call site: (int, long) returning String.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String resolveMethodName(int msgVal, long maskVal) {
        // Same lazy pattern as cell 0, for its own call site.
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(2, null, err);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(msgVal, maskVal);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String resolveMethodNameOf(int msgVal, long maskVal) {
        // Same lazy pattern, cell 3.
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(3, null, err);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(msgVal, maskVal);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String resolveFieldName(int msgVal, long maskVal) {
        // Same lazy pattern, cell 4.
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(4, null, err);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(msgVal, maskVal);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String resolveFlagNameA(int msgVal, long maskVal) {
        // Same lazy pattern, cell 5.
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(5, null, err);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(msgVal, maskVal);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String resolveFlagNameB(int msgVal, long maskVal) {
        // Same lazy pattern, cell 6.
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(6, null, err);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(msgVal, maskVal);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapConstantHandle() {
        // Cell 7 holds the handle that the call sites' initial targets invoke.
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                MethodHandle h = MethodHandles.lookup()
                        .findStatic(PacketCheck.class, "", bootstrapConstantType());
                cache = CallSiteCache.keep(7, h, null);
            } catch (ReflectiveOperationException re) {
                cache = CallSiteCache.keep(7, null, CallSiteCache.failure(re));
            } catch (LinkageError err) {
                cache = CallSiteCache.keep(7, null, err);
            }
        }
        return (MethodHandle)cache.get();
    }

    /**
     * Matches the signature of bootstrapConstant.
     */
    private static MethodType bootstrapConstantType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    /**
     * Each entry holds either a value or a LinkageError; get() throws the error instead of
     * returning.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // Sets the cell only while it is empty, so racing threads all end up with the first
            // stored entry.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() { if (error != null) throw error; return value; }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object obj = bootstrap.invokeWithArguments(args);
                if (!(obj instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType; a site whose target type differs is
                // rejected.
                if (!((CallSite)obj).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return obj;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first, then casts the bootstrap
                // result through identity for the class in args[2].
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError cause is returned as is. Otherwise the exception maps to the matching
            // error, so NoSuchMethodException becomes NoSuchMethodError, with the original kept as
            // cause.
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError mapped = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) mapped = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) mapped = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) mapped = new NoSuchFieldError(cause.getMessage());
            mapped.initCause(cause.getCause() == null ? cause : cause.getCause());
            return mapped;
        }

        /**
         * Rethrows t as is; same unchecked technique as rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}
