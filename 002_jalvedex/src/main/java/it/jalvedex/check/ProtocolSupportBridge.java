/*
 * Detects whether the ProtocolSupport plugin is present and reads a client's protocol version id
 * through ProtocolSupportAPI for a socket address or a player. Detection keeps a three-valued
 * state in a static field: isAvailable probes once by loading a class and caches ENABLED or
 * DISABLED, while checkIfProtocolSupportIsPresent overwrites the state from Bukkit's plugin
 * manager. The class and plugin names both come from an encrypted string table that the static
 * initializer fills with DES. Each lookup goes through a lazily linked MutableCallSite whose
 * target decrypts one entry and then becomes a constant handle, and link results or failures are
 * kept in an atomic array of cells.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import protocolsupport.api.ProtocolSupportAPI;

public class ProtocolSupportBridge {

    /**
     * Starts as UNKNOWN. isAvailable resolves it once, and checkIfProtocolSupportIsPresent may
     * overwrite it on any call.
     */
    private static ProtocolState state = ProtocolState.UNKNOWN;
    /**
     * The static initializer sets this through setKey. When it is null, isAvailable skips the
     * probe and checkIfProtocolSupportIsPresent calls PacketWrapper.setState.
     */
    private static String key;

    /**
     * XORed with a constant in each method to form masks and the blob key, so changing it changes
     * every derived DES key.
     */
    private static final long seed = 79022955738281L;
    /**
     * Encrypted entries, one char per byte, filled by the static initializer and indexed by
     * decryptString.
     */
    private static final String[] cipherTexts;
    /**
     * Two slots that match the two-entry table; each is filled on the first decryptString call for
     * that slot and reused afterwards.
     */
    private static final String[] decryptedCache = new String[2];
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, because a Cipher
     * keeps state between init and doFinal.
     */
    private static final Map cipherCache = new HashMap(13);

    // Decrypts the packed blob into the still encrypted string table.
    static {
        try {
            long blobKey = seed ^ 0x5df680498353L;
            setKey("");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (blobKey >>> 56);
            // Packs the 64-bit key big-endian: byte i is the value shifted left by 8*i and then
            // right by 56, so 0x0102030405060708 gives bytes 01 through 08.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) ((blobKey << (i * 8)) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] texts = new String[2];
            int count = 0;
            String blob = "";
            int length = blob.length();
            // Length of the first entry. Every later entry's length is read from the blob char
            // that directly follows the previous entry.
            char chunk = '\u0018';
            int offset = -1;
            while (true) {
                offset++;
                // ISO-8859-1 maps each char 0-255 to a single byte, which recovers the raw
                // ciphertext. The offset was pre-incremented, so the length char before this entry
                // is skipped.
                texts[count++] = decodeModifiedUtf8(cipher.doFinal(blob.substring(offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
                if ((offset += chunk) >= length) {
                    break;
                }
                chunk = blob.charAt(offset);
            }
            cipherTexts = texts;
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged and unchecked. A non-Error failure
            // therefore surfaces as ExceptionInInitializerError with its real cause.
            throw rethrow(thrown);
        }
    }

    /**
     * With a null key this returns true only while the state is still UNKNOWN, and it does not
     * probe. Otherwise, on the first UNKNOWN call it loads the decrypted class name, where any
     * Exception records DISABLED, and later calls return the cached result.
     */
    public static boolean isAvailable() {
        long mask = seed ^ 0x4b261872c75bL;
        if (key == null)
            return state == ProtocolState.UNKNOWN;
        if (state == ProtocolState.UNKNOWN) {
            try {
                Class.forName(decryptSite0(29923, 0x6b2f867d31393e68L ^ mask));
                state = ProtocolState.ENABLED;
                return true;
            } catch (Exception e) {
                state = ProtocolState.DISABLED;
                return false;
            }
        }
        return state == ProtocolState.ENABLED;
    }

    /**
     * Queries the plugin manager on every call and replaces any cached probe result. It reads the
     * key first and calls PacketWrapper.setState with a one-element array only when that key is
     * null.
     */
    public static void checkIfProtocolSupportIsPresent() {
        long mask = seed ^ 0x778bcb8588bcL;
        String currentKey = getKey();
        state = Bukkit.getPluginManager().isPluginEnabled(decryptSite1(4312, 0x203890432d9f95b5L ^ mask)) ? ProtocolState.ENABLED : ProtocolState.DISABLED;
        if (currentKey == null) PacketWrapper.setState(new String[1]);
    }

    /**
     * Resolving ProtocolSupportAPI throws NoClassDefFoundError when the plugin's classes are
     * absent, so callers check availability first.
     */
    public static int getProtocolVersion(SocketAddress a) {
        return ProtocolSupportAPI.getProtocolVersion(a).getId();
    }

    public static int getProtocolVersion(Player a) {
        return ProtocolSupportAPI.getProtocolVersion(a).getId();
    }

    public static void setKey(String l) {
        key = l;
    }

    public static String getKey() {
        return key;
    }

    private static java.lang.String decodeModifiedUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int count = 0, x, i, length;
        for (length = bytes.length, i = 0, x = 0; i < length; i++) {
            // Bytes below 0xC0 become single chars, 0xC0-0xDF begin a two-byte form, and higher
            // bytes a three-byte form used only when two more bytes remain. For example, C3 A9
            // gives (0x03<<6)|0x29 = 0xE9.
            if ((x = (0xff & bytes[i])) < 0xc0) chars[count++] = (char) x;
            else if (x < 0xe0) chars[count++] = (char) ((char) (x & 0x1f) << 6 | (char) (bytes[++i] & 0x3f));
            else if (i < (length - 2)) chars[count++] = (char) ((char) (x & 0xf) << 12 | (char) (bytes[++i] & 0x3f) << 6 | (char) (bytes[++i] & 0x3f));
        }
        // Each char takes at least one byte, so an array sized to the byte count is large enough
        // and count trims it.
        return new java.lang.String(chars, 0x0, count);
    }

    // Decrypts and caches one entry of the string table, using per-thread cipher objects.
    private static java.lang.String decryptString(int index, long key0) {
        try {
            // The slot is the index XORed with the low 15 bits of key0 and 0x3978. It must come
            // out as 0 or 1, or the array access throws.
            int i = index ^ ((int) (key0 & 0x7fff)) ^ 0x3978;
            if (decryptedCache[i] == null) {
                Object[] parts;
                try {
                    // The boxed thread id keys the per-thread cipher set, which is created on the
                    // first decryption in that thread.
                    Long threadId = Thread.currentThread().getId();
                    if ((parts = (Object[]) cipherCache.get(threadId)) == null) {
                        parts = new Object[3];
                        parts[0] = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                        parts[1] = javax.crypto.SecretKeyFactory.getInstance("DES");
                        parts[2] = new javax.crypto.spec.IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, parts);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                byte[] k = new byte[8];
                k[0] = (byte) (key0 >>> 56);
                // Packs key0 big-endian in the same way as the static initializer, so key0 itself
                // is the 64-bit DES key.
                for (int x = 1; x < 8; x++) k[x] = (byte) ((key0 << (x * 8)) >>> 56);
                javax.crypto.spec.DESKeySpec ks = new javax.crypto.spec.DESKeySpec(k);
                javax.crypto.SecretKey key = ((javax.crypto.SecretKeyFactory) parts[1]).generateSecret(ks);
                ((javax.crypto.Cipher) parts[0]).init(javax.crypto.Cipher.DECRYPT_MODE, key, (javax.crypto.spec.IvParameterSpec) parts[2]);
                final byte[] cipherBytes = cipherTexts[i].getBytes("ISO-8859-1");
                decryptedCache[i] = decodeModifiedUtf8(((javax.crypto.Cipher) parts[0]).doFinal(cipherBytes));
            }
            return decryptedCache[i];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Decrypts with args[0] as the index and args[1] as the key, then retargets the site to a
     * constant that drops its int and long arguments. Later calls on that site return res whatever
     * arguments they pass.
     */
    private static java.lang.Object bootstrapConstant(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, java.lang.String name, java.lang.Object[] args) {
        java.lang.String res = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        site.setTarget(java.lang.invoke.MethodHandles.dropArguments(java.lang.invoke.MethodHandles.constant(java.lang.String.class, res), 0, int.class, long.class));
        return res;
    }

    /**
     * The initial target is bootstrapConstant with lookup, site and name bound, and the call's
     * arguments gathered into an Object[]. explicitCastArguments then adapts it to the requested
     * type, for example (int,long)String, and the first invocation replaces this target.
     */
    private static java.lang.invoke.CallSite bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type) {
        java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(type);
        try {
            java.lang.invoke.MethodHandle target = bootstrapConstantHandle();
            target = target.asCollector(java.lang.Object[].class, type.parameterCount());
            target = java.lang.invoke.MethodHandles.insertArguments(target, 0, lookup, site, name);
            target = java.lang.invoke.MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
        } catch (Exception e) {
            throw new RuntimeException(("" + " : " + name + " : " + type.toString()), e);
        }
        return site;
    }

    /**
     * The unchecked cast to T lets a checked throwable escape undeclared. The method never
     * returns, and its return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use and stores a LinkageError so that every later call rethrows it.
     * invokeExact needs the exact (int,long)String shape that this call site provides.
     */
    private static String decryptSite0(int index, long keyValue) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, keyValue);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Looks up a static method of this class with the bootstrapCallSite type and caches it in cell
     * 1. Reflective failures are converted by failure and cached as well.
     */
    private static java.lang.invoke.MethodHandle bootstrapCallSiteHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(ProtocolSupportBridge.class, "", bootstrapCallSiteType());
                linked = CallSiteCell.keep(1, mh, null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapCallSiteType() {
        java.lang.Class<?>[] parameters = {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType decryptSiteType() {
        java.lang.Class<?>[] parameters = {int.class, long.class};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
    }

    /**
     * Same as decryptSite0 but uses cell 2, so it has its own call site and its own cached
     * constant.
     */
    private static String decryptSite1(int index, long keyValue) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, keyValue);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Caches the handle for the bootstrapConstant type in cell 3, in the same way as
     * bootstrapCallSiteHandle.
     */
    private static java.lang.invoke.MethodHandle bootstrapConstantHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(ProtocolSupportBridge.class, "", bootstrapConstantType());
                linked = CallSiteCell.keep(3, mh, null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCell.keep(3, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(3, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapConstantType() {
        java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.Object[].class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. Slots 0 and 2 hold
     * call sites, and slots 1 and 3 hold bootstrap handles.
     */
    private final static class CallSiteCell {

        final static java.util.concurrent.atomic.AtomicReferenceArray<ProtocolSupportBridge.CallSiteCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only into an empty slot. If two threads race, both receive
         * the first stored cell.
         */
        static ProtocolSupportBridge.CallSiteCell keep(int i, Object value, LinkageError error) {
            final ProtocolSupportBridge.CallSiteCell cell = new ProtocolSupportBridge.CallSiteCell(value, error);
            cells.compareAndSet(i, null, cell);
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Args are lookup, name and type. The result must be a CallSite whose target type equals
         * args[2]; Errors pass through and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                final Object o = bootstrap.invokeWithArguments(args);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) o).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first, and casts the result
         * through an identity handle for the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise access, method
         * and field lookups map to their matching errors and anything else maps to
         * IncompatibleClassChangeError, with the original cause attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
