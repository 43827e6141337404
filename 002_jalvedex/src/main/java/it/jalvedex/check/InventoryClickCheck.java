/*
 * Denies a quick-move (shift-click) in the player's open inventory when the inventory type's name
 * contains a stored string, and reports a flag carrying the inventory type and click type.
 * performCheck reorders its argument array and passes a key XORed with a constant to
 * checkQuickMove, which mixes in the class's static key to get both the flag key and the
 * per-string keys. Literal strings are held as DES-encrypted chunks, which the static initializer
 * decrypts once into encryptedStrings and decryptString decrypts again on demand into
 * decryptedStrings. Each stringSiteN links a MutableCallSite once; its first call decrypts the
 * string and then fixes the site to return that value. LinkageCell keeps each linked handle, or
 * the error from linking it, in a shared atomic array, so the first result is reused by every
 * later call.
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

import org.bukkit.inventory.InventoryView;

public class InventoryClickCheck extends BaseCheck<WindowClickPacket> {

    /**
     * Mixed with incoming keys by XOR; checkQuickMove and the constructor depend on it, so
     * changing it changes every derived key.
     */
    private final static long key;

    /**
     * Built by the static initializer's first decryption pass; decryptString decrypts an entry
     * again with a key derived from its caller.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled cache, one slot per entry of encryptedStrings; a null slot means that string
     * is not decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, because a Cipher
     * keeps state between init and doFinal.
     */
    private final static Map cipherCache;

    /**
     * Set to true in the static initializer, so isGuardActive returns false unless
     * setGuardActive(false) is called later.
     */
    private static boolean enabled = false;

    public InventoryClickCheck(ProtocolPlayer player, CheckOptions options) {
        // The value passed up is the static key XORed with two constants; how BaseCheck uses it is
        // decided there.
        super(player, options, key ^ 0x76C2A8B4B10BL ^ 0x35B58940601AL);
    }

    // args: player, key, packet
    @Override
    public CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long key = (Long) args[1];
        WindowClickPacket packet = (WindowClickPacket) args[2];
        // The key is XORed again before checkQuickMove, which expects the packet second and the
        // key third.
        return checkQuickMove(new Object[]{player, packet, key ^ 0x509F9BC5D352L});
    }

    public static void setGuardActive(boolean guard) {
        InventoryClickCheck.enabled = guard;

    }

    public static boolean canRun() {
        return enabled;
    }

    /**
     * Returns the inverse of enabled: with the initializer's setGuardActive(true), this is false.
     */
    public static boolean isGuardActive() {
        boolean val = canRun();

        return !val;
    }

    // args: player, packet, key
    public CheckResult checkQuickMove(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        WindowClickPacket packet = (WindowClickPacket) args[1];
        long key = (Long) args[2];

        // Undoes the static key so the per-call key becomes the base for the flag key and for each
        // string key below.
        key ^= InventoryClickCheck.key;
        long flagKey = key ^ 0x361958DE9DF1L;

        // When this is false, a null open inventory returns ALLOW before type is read.
        boolean skipNullCheck = isGuardActive();

        InventoryView openInventory = player.getPlayer().getOpenInventory();

        if (!skipNullCheck && openInventory == null)
            return CheckResult.ALLOW;

        String type = openInventory.getType().name();

        ClickType clickType = packet.getWindowClickType();

        // Both conditions must hold: the type name contains the decrypted string and the click is
        // QUICK_MOVE; any other click in that inventory falls through to ALLOW.
        if (type.contains(stringSite0(29167, 0x3C99771499C8DECAL ^ key)) && clickType == ClickType.QUICK_MOVE) {

            // Each label is decrypted with its own index and a constant XORed with the per-call
            // key, so a wrong key yields wrong indexes or cipher failures.
            FlagInfo[] infos = {FlagInfo.of(stringSite1(23898, 0x2C0DFA1A8E83727EL ^ key), type),
                    FlagInfo.of(stringSite2(28709, 0xCA4D1ADCD6C5F03L ^ key), clickType.name())};

            // The punishment call runs before DENY is returned, so the flag is raised even though
            // the click is also refused.
            checkPunish(new Object[]{flagKey, packet, infos});

            return CheckResult.DENY;
        }

        return CheckResult.ALLOW;
    }

    // Decodes modified UTF-8 bytes into a string
    private static String decodeUtf8(byte[] arr) {
        int nL = 0;
        int length = arr.length;
        char[] array = new char[length];
        for (int i = 0; i < length; i++) {
            // Masking with 0xff turns the signed byte into 0..255 before the range tests.
            int br = 0xff & arr[i];
            // Values below 0xc0 are copied as single chars; for example 0x41 becomes 'A'.
            if (br < 0xc0) {
                array[nL++] = (char) br;
            } else if (br < 0xe0) {
                i++;
                array[nL++] = (char) ((br & 0x1f) << 6 | arr[i] & 0x3f);
            } else if (i < length - 2) {
                i++;
                char c = (char) ((br & 0xf) << 12 | (arr[i] & 0x3f) << 6);
                i++;
                array[nL++] = (char) (c | arr[i] & 0x3f);
            }
        }
        // nL can be less than the input length because multi-byte sequences produce one char, so
        // only the filled prefix is used.
        return new String(array, 0, nL);
    }

    private static String decryptString(int i, long key) {
        try {
            // The stored index is unmasked with the low 15 bits of key and a constant; an index
            // outside the array throws, and the catch below rethrows it unchanged.
            i = i ^ ((int) (key & 32767) ^ 4749);
            if (decryptedStrings[i] == null) {
                Object[] cip;
                try {
                    final Long currentThread = Thread.currentThread().getId();
                    cip = (Object[]) cipherCache.get(currentThread);
                    // First use on a thread builds its cipher set; later calls on the same thread
                    // reuse it and only re-init with a new key.
                    if (cip == null) {
                        cip = new Object[3];
                        cip[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cip[1] = SecretKeyFactory.getInstance("DES");
                        cip[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(currentThread, cip);
                    }
                } catch (final Exception ex) {
                    throw new RuntimeException("", ex);
                }
                // The long is split big-endian: byte 0 is the top eight bits, and byte n is (key
                // << 8n) >>> 56, so byte 1 holds bits 55 to 48.
                final byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i2 = 1; i2 < 8; i2++) {
                    keyBytes[i2] = (byte) (key << (i2 * 8) >>> 56);
                }
                final DESKeySpec keySpec = new DESKeySpec(keyBytes);
                final SecretKey key2 = ((SecretKeyFactory) cip[1]).generateSecret(keySpec);
                ((Cipher) cip[0]).init(Cipher.DECRYPT_MODE, key2, (IvParameterSpec) cip[2]);
                // ISO-8859-1 maps each char 0..255 to one byte, turning the stored string back
                // into the exact ciphertext bytes.
                final byte[] bytes = encryptedStrings[i].getBytes("ISO-8859-1");
                decryptedStrings[i] = decodeUtf8(((Cipher) cip[0]).doFinal(bytes));
            }
            return decryptedStrings[i];
        } catch (Throwable throwable) {
            // Checked exceptions from the cipher API leave this method undeclared through
            // sneakyThrow.
            throw sneakyThrow(throwable);
        }
    }

    // Decrypts once, then pins the call site to the decrypted constant
    private static Object bootstrapStringCall(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        // The call site's own (int, long) arguments arrive boxed in args because of the collector
        // set up in bootstrapCallSite.
        String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());

        // dropArguments makes the constant accept and ignore (int, long), so later calls through
        // this site return the cached value even with different arguments.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, new Class[]{Integer.TYPE, Long.TYPE}));

        return value;
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);

        MethodHandle methodHandle;

        try {
            // asCollector packs the site's parameters into an Object[] and insertArguments binds
            // lookup, the site and name first, matching bootstrapStringCall's four parameters.
            methodHandle = MethodHandles.insertArguments(bootstrapStringHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, mutableCallSite, name);
            // explicitCastArguments adapts the Object return and boxed parameters to the exact
            // (int, long) String type the site was created with.
            methodHandle = MethodHandles.explicitCastArguments(methodHandle, type);

            mutableCallSite.setTarget(methodHandle);
        } catch (Exception e) {
            throw (RuntimeException) new RuntimeException("" + " : " + name + " : " + type.toString()).initCause(e);
        }

        return mutableCallSite;
    }

    /**
     * The generic cast is unchecked, so any throwable, checked or not, is thrown without a throws
     * clause; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String stringSite0(int i, long key) {
        // Slot 0 belongs to this site; stringSite1 and stringSite2 repeat the pattern with slots 2
        // and 3, and slots 1 and 4 hold the bootstrap handles.
        LinkageCell linked = LinkageCell.cells.get(0);

        if (linked == null) {
            try {
                linked = LinkageCell.keep(0,
                        LinkageCell.resolveSite(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError linkageError) {
                // A linking failure is stored too, so every later call throws the same error from
                // linked.get() instead of retrying.
                linked = LinkageCell.keep(0, null, linkageError);
            }
        }

        try {
            // invokeExact needs the static types int, long and a String cast to match the site
            // type exactly, which resolveSite has checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, key);
        } catch (Throwable throwable) {
            throw LinkageCell.rethrowUnchecked(throwable);
        }
    }

    private static MethodHandle bootstrapCallSiteHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1,
                        MethodHandles.lookup().findStatic(InventoryClickCheck.class, "",
                                bootstrapCallSiteType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures become LinkageErrors so a single error field in LinkageCell
                // can hold both kinds.
                linked = LinkageCell.keep(1, null, LinkageCell.toLinkageError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapCallSiteType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // The (Lookup, String, MethodType) to CallSite shape is the one bootstrapCallSite has.
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decryptStringType() {
        // Shared type of all three string sites: an index and a key returning String.
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int i, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);

        if (linked == null) {
            try {
                linked = LinkageCell.keep(2,
                        LinkageCell.resolveSite(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError linkageError) {
                linked = LinkageCell.keep(2, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, key);
        } catch (Throwable throwable) {
            throw LinkageCell.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite2(int i, long key) {
        LinkageCell linked = LinkageCell.cells.get(3);

        if (linked == null) {
            try {
                linked = LinkageCell.keep(3,
                        LinkageCell.resolveSite(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError linkageError) {
                linked = LinkageCell.keep(3, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, key);
        } catch (Throwable throwable) {
            throw LinkageCell.rethrowUnchecked(throwable);
        }
    }

    private static MethodHandle bootstrapStringHandle() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4,
                        MethodHandles.lookup().findStatic(InventoryClickCheck.class, "",
                                bootstrapStringType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = LinkageCell.keep(4, null, LinkageCell.toLinkageError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = LinkageCell.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapStringType() {
        // Matches bootstrapStringCall's parameters; the handle from slot 4 is adapted by
        // bootstrapCallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    static {
        key = 4689402307748L;

        cipherCache = new HashMap(13);

        // Runs before any check instance exists, so the null-inventory branch in checkQuickMove is
        // active by default.
        InventoryClickCheck.setGuardActive(true);
        try {
            // The first decryption pass uses its own key derived from the static key, separate
            // from the per-call keys decryptString uses.
            final long desKey = key ^ 0x314F94A46706L;
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                keyBytes[i2] = (byte) (desKey << (i2 * 8) >>> 56);
            }

            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(2, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            String[] strings = new String[3];

            // Packed table: each chunk is preceded by a char holding its length
            String packed = "";
            int counter = 0,
                    length = "".length();
            char chunkLength = ' ';
            int fromIndex = -1;

            // Each chunk is preceded by a char holding its length, except the first, whose length
            // is chunkLength's initial value; the pre-increment skips that length char.
            do {
                ++fromIndex;

                // Chunks are decrypted in order into strings, so the counter must not exceed
                // three.
                strings[counter++] = InventoryClickCheck.decodeUtf8(cipher.doFinal(packed.substring(fromIndex, fromIndex + chunkLength).getBytes("ISO-8859-1"))).intern();

                fromIndex += chunkLength;
                if (fromIndex >= length)
                    break;
                // Reading the next length char here is safe because the break above ends the loop
                // when fromIndex reaches the end.
                chunkLength = packed.charAt(fromIndex);
            } while (true);

            encryptedStrings = strings;
            decryptedStrings = new String[3];
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static final class LinkageCell {
        /**
         * Five slots: three string sites and the two bootstrap method handles.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static LinkageCell keep(int n, Object value, LinkageError linkageError) {
            // compareAndSet stores only into an empty slot, so if two threads race, both return
            // the first cell stored.
            cells.compareAndSet(n, null, new LinkageCell(value, linkageError));
            return cells.get(n);
        }

        /**
         * A cell holding an error throws it on every read, keeping failure behaviour stable after
         * the first attempt.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static CallSite resolveSite(MethodHandle methodHandle, Object object, Object object2, Object object3) {
            try {
                Object made = methodHandle.invokeWithArguments(object, object2, object3);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                // Rejecting a site whose target type differs from the requested type ensures the
                // later invokeExact calls cannot fail on a type mismatch.
                if (!((CallSite) made).getTarget().type()
                        .equals(object3))
                    throw new WrongMethodTypeException();
                return (CallSite) made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object resolveConstant(MethodHandle methodHandle, Object object, Object object2, Object object3) {
            try {
                // Requires at least two parameters with Lookup first; otherwise a
                // BootstrapMethodError is thrown before invoking anything.
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Passing the result through identity of the requested class casts it to that
                // type, so a mismatched result fails here.
                return MethodHandles.identity((Class) object3)
                        .invoke(methodHandle.invokeWithArguments(object, object2, object3));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as is; otherwise the error type follows the
            // exception type, defaulting to IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original's cause when present, else the exception itself, so the
            // underlying failure stays reachable.
            linkageError.initCause((Throwable) (reflectiveOperationException.getCause() != null
                    ? reflectiveOperationException.getCause()
                    : reflectiveOperationException));
            return linkageError;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
