/*
 * Works out which packetevents ServerVersion the running Bukkit server matches and caches the
 * answer in each instance. The fallback marker and the warning texts come from a DES-encrypted
 * table. The static initializer fills that table with ciphertext, and decryptString turns one
 * entry into plain text the first time it is used. The linkedDecrypt methods reach decryptString
 * through MutableCallSites that are built once, stored in CallSiteLinkage cells, and then switched
 * to constant targets. The static cachingEnabled flag controls both getVersion and
 * resolveVersionNoCache.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerManager;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.PEVersion;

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

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Answers ServerManager.getVersion from a value that is worked out lazily and then kept in
 * cachedVersion.
 */
public class ServerVersionResolver implements ServerManager {
    /**
     * XORed with a different constant for each use, giving the seed for the table key and the
     * per-call key in resolveVersionNoCache.
     */
    private static final long KEY = 7680309614553L;
    /**
     * Ciphertext entries held as ISO-8859-1 strings, indexed the same way as decryptedStrings.
     */
    private static final String[] encryptedStrings;
    /**
     * Memo of plain texts; a null slot means that entry has not been decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Holds one Cipher, SecretKeyFactory and IV per thread id, so a thread reuses its own objects
     * instead of creating new ones for each entry.
     */
    private static final Map<Long, Object[]> threadCipherCache = new HashMap<>(13);
    /**
     * Null until getVersion resolves it while caching is enabled.
     */
    private ServerVersion cachedVersion;
    /**
     * Set to true by the static initializer; when false, getVersion returns cachedVersion
     * unchanged and resolveVersionNoCache skips detection.
     */
    private static boolean cachingEnabled;

    // Decrypts the string table with a DES key derived from KEY.
    static {
        try {
            long seed = KEY ^ 0x6f08d2b84e4dL;
            // Runs before anything else, so the flag is on by the time any instance exists.
            setCachingEnabled(true);
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
            // The key bytes are the seed in big-endian order: byte i is the seed shifted left by
            // i*8 and then right by 56, so a seed of 0x0102030405060708 gives 01,02,...,08.
            byte[] bytes = new byte[8];
            bytes[0] = (byte)((int)(seed >>> 56));

            for(int i = 1; i < 8; ++i) {
                bytes[i] = (byte)((int)(seed << i * 8 >>> 56));
            }

            DESKeySpec dks = new DESKeySpec(bytes);
            SecretKey k = kf.generateSecret(dks);
            // Mode 2 is Cipher.DECRYPT_MODE, and it uses the same fixed IV as decryptString.
            c.init(2, k, new IvParameterSpec(new byte[8]));
            // Six slots, the same size as decryptedStrings.
            String[] decoded = new String[6];
            int f = 0;
            String decodedKey = "";
            int l = "".length();
            // Each entry starts with a char that gives its length, and chunkLength holds the
            // length of the entry about to be read.
            char chunkLength = 'x';
            int pos = -1;

            // pos points at a length char; ++pos steps past it, and substring takes the next
            // chunkLength chars. After decoding, pos moves past the chunk and, if it is still
            // below l, the next length char is read.
            outer:
            while (true) {
                ++pos;
                String chunk = decodedKey.substring(pos, pos + chunkLength);
                int phase = -1;

                while (true) {
                    String value = decodeModifiedUtf8(c.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // phase -1 means the first block is being read, and 0 means the second block.
                    // Running out of data ends the first block by switching blocks, and ends the
                    // second block by leaving the outer loop.
                    switch (phase) {
                        case 0:
                            decoded[f++] = value;
                            if ((pos += chunkLength) < l) {
                                chunkLength = decodedKey.charAt(pos);
                                break;
                            }
                            break outer;
                        default:
                            decoded[f++] = value;
                            if ((pos += chunkLength) < l) {
                                chunkLength = decodedKey.charAt(pos);
                                continue outer;
                            }
                            // The first block is done; continue with the second one.
                            decodedKey = "";
                            l = "".length();
                            chunkLength = '\u0090';
                            pos = -1;
                            break;
                    }
                    // Skips the length char of the second block's first entry and marks the walk
                    // as being in the second block.
                    ++pos;
                    chunk = decodedKey.substring(pos, pos + chunkLength);
                    phase = 0;
                }
            }

            encryptedStrings = decoded;
            decryptedStrings = new String[6];
        } catch (Throwable thrown) {
            // The original exception escapes unwrapped from here; the JVM then reports a failed
            // static initializer.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the fallback when the Bukkit version string contains the first table entry. If
     * caching is off, it returns the latest version. Otherwise it warns and returns the latest
     * when the server is newer, or returns the first candidate whose release name is a substring
     * of the Bukkit version, or warns and returns the fallback.
     */
    private ServerVersion resolveVersionNoCache() {
        // Per-call key; each decrypt argument is a constant XORed with it.
        long key = KEY ^ 0x78f0110c2d3dL;
        Plugin plugin = (Plugin)PacketEvents.getAPI().getPlugin();
        boolean enableLogging = isCachingEnabled();
        String MC_VERSION = Bukkit.getBukkitVersion();
        boolean enabled = enableLogging;
        ServerVersion FALLBACK = ServerVersion.V_1_8_8;
        if (MC_VERSION.contains(linkedDecrypt0(32193, 0x639465203408fae7L ^ key))) {
            return FALLBACK;
        } else {
            PEVersion mcVersionObj = new PEVersion(MC_VERSION.substring(0, MC_VERSION.indexOf("")));
            PEVersion latest = new PEVersion(ServerVersion.getLatest().getReleaseName());
            if (enabled) {
                // The warning text is built from two decrypted pieces placed around the detected
                // version and the latest version.
                if (mcVersionObj.isNewerThan(latest)) {
                    plugin.getLogger().warning(linkedDecrypt1(14165, 0x4f6cd2bfefceb072L ^ key) + mcVersionObj.toString() + linkedDecrypt2(5223, 0x2696596b99b49344L ^ key) + latest.toString() + "");
                    return ServerVersion.getLatest();
                }

                // Matching is by substring, so order matters: "1.20.1-R0.1-SNAPSHOT" contains both
                // "1.20" and "1.20.1", and whichever comes first in this array wins.
                ServerVersion[] candidates = ServerVersion.reversedValues();
                int count = candidates.length;

                for(int index = 0; index < count; ++index) {
                    ServerVersion candidate = candidates[index];
                    if (!enabled) {
                        return FALLBACK;
                    }
                    if (MC_VERSION.contains(candidate.getReleaseName())) {
                        return candidate;
                    }
                }

                // No candidate matched, so the warning names the raw Bukkit version and the
                // fallback constant.
                plugin.getLogger().warning(linkedDecrypt3(20491, 0x15aeb7d013d3572fL ^ key) + Bukkit.getBukkitVersion() + linkedDecrypt4(3761, 0x29929999f2d8993L ^ key) + FALLBACK.name() + linkedDecrypt5(6506, 0x7cb1bd631b511e4fL ^ key));
                return FALLBACK;
            }
            return ServerVersion.getLatest();
        }
    }

    @Override
    public ServerVersion getVersion() {
        boolean enabled = isCachingEnabled();
        ServerVersion cached = this.cachedVersion;
        if (!enabled) {
            return cached;
        }
        if (cached == null) {
            this.cachedVersion = this.resolveVersionNoCache();
        }
        return this.cachedVersion;
    }

    public static void setCachingEnabled(boolean enable) {
        cachingEnabled = enable;
    }

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean isCachingDisabled() {
        return !isCachingEnabled();
    }

    private static FlowException passThrough(FlowException throwable) {
        return throwable;
    }

    /**
     * Reads modified UTF-8: bytes below 0xC0 become chars directly, 0xC0-0xDF start a two-byte
     * form, and 0xE0 and up start a three-byte form. For example, 0xC3 0xA9 gives (3<<6)|0x29 =
     * 0xE9.
     */
    private static String decodeModifiedUtf8(byte[] raw) {
        int n = raw.length;
        // Each input byte gives at most one char, so n is enough room, and j counts the chars
        // actually written.
        char[] chars = new char[n];
        int j = 0;

        for(int i = 0; i < n; ++i) {
            int c = (255 & raw[i]) >>> 0;
            if (c < 192) {
                chars[j++] = (char)c;
            } else {
                char c1;
                char c2;
                if (c < 224) {
                    c1 = (char)((char)(c & 31) << 6);
                    c2 = (char)(raw[++i] & 63);
                    chars[j++] = (char)(c1 | c2);
                } else if (i < n - 2) {
                    c1 = (char)((char)(c & 15) << 12);
                    c2 = (char)((char)(raw[++i] & 63) << 6);
                    char c3 = (char)(raw[++i] & 63);
                    chars[j++] = (char)(c1 | c2 | c3);
                }
            }
        }

        return new String(chars, 0, j);
    }

    // Decrypts one entry of the string table on first use; the key is passed by the caller.
    private static String decryptString(int num, long key) {
        try {
            // The real index is num XORed with the low 15 bits of key and 0x7dc3. For example, num
            // 0x7dc2 with key bits 0x0001 gives index 0.
            num ^= (int)(key & 0x7fffL) ^ 0x7dc3;
            // Once an entry is decrypted, later calls return the memo whatever key they pass.
            if (decryptedStrings[num] == null) {
                Object[] ciphers;
                try {
                    Long tid = Thread.currentThread().getId();
                    ciphers = threadCipherCache.get(tid);
                    if (ciphers == null) {
                        ciphers = new Object[3];
                        ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        threadCipherCache.put(tid, ciphers);
                    }
                } catch (Exception e) {
                    // Checked lookup failures from the JCA are wrapped so that this method's own
                    // catch can rethrow them.
                    throw new RuntimeException("", e);
                }

                // Same big-endian layout as in the static initializer, but taken from the caller's
                // key.
                byte[] bytes = new byte[8];
                bytes[0] = (byte)((int)(key >>> 56));

                for(int i = 1; i < 8; ++i) {
                    bytes[i] = (byte)((int)(key << i * 8 >>> 56));
                }

                DESKeySpec dks = new DESKeySpec(bytes);
                SecretKey k = ((SecretKeyFactory)ciphers[1]).generateSecret(dks);
                ((Cipher)ciphers[0]).init(2, k, (IvParameterSpec)ciphers[2]);
                byte[] encryptedBytes = encryptedStrings[num].getBytes("ISO-8859-1");
                // Only encryptedStrings and decryptedStrings slots are touched, and num must fall
                // within 0 to 5.
                decryptedStrings[num] = decodeModifiedUtf8(((Cipher)ciphers[0]).doFinal(encryptedBytes));
            }

            return decryptedStrings[num];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Decrypts once, then points the call site at a constant that ignores its (int, long)
     * arguments, so later calls never reach decryptString. The first caller gets the value
     * returned here.
     */
    private static Object bootstrapDecrypt(MethodHandles.Lookup caller, MutableCallSite callSite, String name, Object[] info) {
        String decryptedValue = decryptString((Integer)info[0], (Long)info[1]);
        MethodHandle constant = MethodHandles.constant(String.class, decryptedValue);
        constant = MethodHandles.dropArguments(constant, 0, new Class[]{Integer.TYPE, Long.TYPE});
        callSite.setTarget(constant);
        return decryptedValue;
    }

    /**
     * The first target collects the call's arguments into an Object[] and puts caller, callSite
     * and name in front of them, which fits the signature from bootstrapDecryptType;
     * explicitCastArguments then adapts that target to the call site's type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);

        try {
            MethodHandle target = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{caller, callSite, name});
            target = MethodHandles.explicitCastArguments(target, type);
            callSite.setTarget(target);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(type.toString()).toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this method's call site. The first call builds it through bootstrapHandle0 with
     * type (int, long) String and stores either the site or the LinkageError. Later calls reuse
     * it, and a stored error is thrown again on each call.
     */
    private static String linkedDecrypt0(int index, long nonce) {
        CallSiteLinkage linkage0 = CallSiteLinkage.cells.get(0);
        if (linkage0 == null) {
            try {
                Object callSite = CallSiteLinkage.callSite(bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", decryptType()});
                linkage0 = CallSiteLinkage.retain(0, callSite, (LinkageError)null);
            } catch (LinkageError error) {
                linkage0 = CallSiteLinkage.retain(0, (Object)null, error);
            }
        }

        try {
            // invokeExact needs exactly (int, long) returning String at this line; boxed arguments
            // or a cast to another type would throw WrongMethodTypeException.
            return (String)((CallSite)linkage0.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Cell 1 keeps the looked-up bootstrap handle, or the failure turned into a LinkageError, so
     * the lookup runs at most once for each successful store.
     */
    private static MethodHandle bootstrapHandle0() {
        CallSiteLinkage linkage1 = CallSiteLinkage.cells.get(1);
        if (linkage1 == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrapHandle = lookup.findStatic(ServerVersionResolver.class, "", bootstrapType0());
                linkage1 = CallSiteLinkage.retain(1, bootstrapHandle, (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linkage1 = CallSiteLinkage.retain(1, (Object)null, CallSiteLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                linkage1 = CallSiteLinkage.retain(1, (Object)null, error);
            }
        }

        return (MethodHandle)linkage1.get();
    }

    /**
     * Matches the (Lookup, String, MethodType) CallSite signature of bootstrap.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] paramTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, paramTypes);
    }

    /**
     * CallSiteLinkage.callSite checks the linked target against this type.
     */
    private static MethodType decryptType() {
        Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Same pattern as linkedDecrypt0, using cell 2.
     */
    private static String linkedDecrypt1(int index, long nonce) {
        CallSiteLinkage linkage2 = CallSiteLinkage.cells.get(2);
        if (linkage2 == null) {
            try {
                Object callSite = CallSiteLinkage.callSite(bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", decryptType()});
                linkage2 = CallSiteLinkage.retain(2, callSite, (LinkageError)null);
            } catch (LinkageError error) {
                linkage2 = CallSiteLinkage.retain(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage2.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern, using cell 3.
     */
    private static String linkedDecrypt2(int index, long nonce) {
        CallSiteLinkage linkage3 = CallSiteLinkage.cells.get(3);
        if (linkage3 == null) {
            try {
                Object callSite = CallSiteLinkage.callSite(bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", decryptType()});
                linkage3 = CallSiteLinkage.retain(3, callSite, (LinkageError)null);
            } catch (LinkageError error) {
                linkage3 = CallSiteLinkage.retain(3, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage3.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern, using cell 4.
     */
    private static String linkedDecrypt3(int index, long nonce) {
        CallSiteLinkage linkage4 = CallSiteLinkage.cells.get(4);
        if (linkage4 == null) {
            try {
                Object callSite = CallSiteLinkage.callSite(bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", decryptType()});
                linkage4 = CallSiteLinkage.retain(4, callSite, (LinkageError)null);
            } catch (LinkageError error) {
                linkage4 = CallSiteLinkage.retain(4, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage4.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern, using cell 5.
     */
    private static String linkedDecrypt4(int index, long nonce) {
        CallSiteLinkage linkage5 = CallSiteLinkage.cells.get(5);
        if (linkage5 == null) {
            try {
                Object callSite = CallSiteLinkage.callSite(bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", decryptType()});
                linkage5 = CallSiteLinkage.retain(5, callSite, (LinkageError)null);
            } catch (LinkageError error) {
                linkage5 = CallSiteLinkage.retain(5, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage5.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern, using cell 6.
     */
    private static String linkedDecrypt5(int index, long nonce) {
        CallSiteLinkage linkage6 = CallSiteLinkage.cells.get(6);
        if (linkage6 == null) {
            try {
                Object callSite = CallSiteLinkage.callSite(bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", decryptType()});
                linkage6 = CallSiteLinkage.retain(6, callSite, (LinkageError)null);
            } catch (LinkageError error) {
                linkage6 = CallSiteLinkage.retain(6, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage6.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Cell 7 keeps the handle whose type is bootstrapDecryptType, which bootstrap uses as every
     * call site's first target.
     */
    private static MethodHandle bootstrapHandle1() {
        CallSiteLinkage linkage7 = CallSiteLinkage.cells.get(7);
        if (linkage7 == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrapHandle = lookup.findStatic(ServerVersionResolver.class, "", bootstrapDecryptType());
                linkage7 = CallSiteLinkage.retain(7, bootstrapHandle, (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linkage7 = CallSiteLinkage.retain(7, (Object)null, CallSiteLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                linkage7 = CallSiteLinkage.retain(7, (Object)null, error);
            }
        }

        return (MethodHandle)linkage7.get();
    }

    /**
     * Matches bootstrapDecrypt's (Lookup, MutableCallSite, String, Object[]) Object signature.
     */
    private static MethodType bootstrapDecryptType() {
        Class<?>[] paramTypes = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    // Links each call site once and keeps either its target or the linkage error.
    private static final class CallSiteLinkage {
        /**
         * Cells 0 and 2-6 hold the call sites for linkedDecrypt0-5, and cells 1 and 7 hold the
         * bootstrap handles.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, and then the cell's content is returned, so
         * threads that race all end up with the first stored result and a later value is dropped.
         */
        static CallSiteLinkage retain(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * The same stored error object is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Errors raised by the bootstrap pass through as they are, and anything else becomes a
         * BootstrapMethodError. The result must be a CallSite whose target type equals
         * arguments[2].
         */
        static Object callSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    Object expected = arguments[2];
                    if (!((CallSite)result).getTarget().type().equals(expected)) {
                        throw new WrongMethodTypeException();
                    } else {
                        return result;
                    }
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap with a Lookup first parameter and at least two parameters. The result
         * goes through identity(arguments[2]).invoke, which casts it, or unboxes it for a
         * primitive class.
         */
        static Object constantValue(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object rawValue = bootstrap.invokeWithArguments(arguments);
                    Class<?> expectedType = (Class<?>)arguments[2];
                    Object converted = MethodHandles.identity(expectedType).invoke(rawValue);
                    return converted;
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception type picks the error.
         * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
         * cause is that exception, and unknown types become IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            } else {
                LinkageError linked = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    linked = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    linked = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    linked = new NoSuchFieldError(error.getMessage());
                }

                linked.initCause(error.getCause() == null ? error : error.getCause());
                return linked;
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
