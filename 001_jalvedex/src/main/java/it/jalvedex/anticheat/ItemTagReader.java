/*
 * Reads a string tag or a string-list tag from an item's NBT and returns it as an Optional, with
 * the compound and tag key names produced at run time rather than written as literals. A static
 * initializer decrypts a DES-encrypted table into encryptedStrings, and each key accessor lazily
 * links a MutableCallSite. The first call on that site runs resolveString, which decrypts one
 * table entry into decryptedStrings and rebinds the site to return that constant from then on. The
 * public readers XOR their caller-supplied long with myCryptographicKey, and a per-site constant
 * XORed with that result becomes the decryption key for each name. Linkage keeps each linked
 * handle, call site or linking error in one of seven shared slots.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Extracts known string tags from item NBT.
 */
public class ItemTagReader {

    /**
     * XOR base for the initializer key and for every long passed to the constructor and the public
     * readers, so changing it changes every derived key and table index.
     */
    private static final long myCryptographicKey = 113211403099597L;

    /**
     * Per-thread Cipher, SecretKeyFactory and IV triples, keyed by thread id, so each thread
     * reuses its own Cipher instead of reinitialising one another thread may be using.
     */
    private static final Map<Long, Object[]> decrypters = new HashMap<>(13);

    /**
     * Filled once by the static initializer; each entry is itself a ciphertext that decryptString
     * decrypts again with the key passed to it.
     */
    private static final String[] encryptedStrings;

    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static final String[] decryptedStrings;

    static {
        try {
            long key = myCryptographicKey ^ 0x1f96e733843L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            // Splits the long into eight big-endian bytes: byte i is shifted to the top and then
            // down by 56, so 0x0102030405060708 yields 01, 02 … 08.
            byte[] keybytes = new byte[8];
            keybytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keybytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; every block is decrypted with CBC, PKCS5 padding and
            // a zero IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keybytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[5];
            int count = 0;
            String data = "";
            int length = "".length();
            char chunk = '\u0010';
            // Starting at -1 lets the pre-increment below land on 0, so the first chunk has a
            // fixed length of 16 and carries no length prefix.
            int pos = -1;
            // Each chunk is prefixed by its length; two data blocks are decrypted one after the other
            outer:
            while (true) {
                pos++;
                String part = data.substring(pos, pos + chunk);
                int stage = -1;
                while (true) {
                    // ISO-8859-1 maps each char to exactly one byte, which keeps the ciphertext
                    // bytes intact before decryption and decodeBytes.
                    String decoded = decodeBytes(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
                    // Stage -1 (the default branch) walks the first block; when that block ends,
                    // the cursor variables are reset for the second block and stage becomes 0,
                    // whose end publishes the arrays and leaves both loops.
                    switch (stage) {
                        case 0:
                            strings[count++] = decoded;
                            if ((pos += chunk) < length) {
                                chunk = data.charAt(pos);
                                break;
                            }
                            encryptedStrings = strings;
                            decryptedStrings = new String[5];
                            break outer;
                        default:
                            strings[count++] = decoded;
                            if ((pos += chunk) < length) {
                                chunk = data.charAt(pos);
                                continue outer;
                            }
                            data = "";
                            length = "".length();
                            chunk = '\u0010';
                            pos = -1;
                            break;
                    }
                    pos++;
                    part = data.substring(pos, pos + chunk);
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            // Checked failures are rethrown unchanged; a non-Error throwable escaping a static
            // initializer surfaces as ExceptionInInitializerError, and the class then cannot be
            // used.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Always throws, so no instance can exist; the message comes from messageSite using the XORed
     * key.
     */
    private ItemTagReader(long key) {
        key = myCryptographicKey ^ key;
        throw new UnsupportedOperationException(messageSite(8578, 0x57a84cb302b5e682L ^ key));
    }

    /**
     * Expects callback[0] to be a Long key and callback[1] the ItemStack; either cast fails with
     * ClassCastException on other types.
     */
    public static Optional getStringTag(Object[] callback) {
        long decrypted_x = (Long) callback[0];
        ItemStack itemStack = (ItemStack) callback[1];
        decrypted_x = myCryptographicKey ^ decrypted_x;
        int[] flags = ControlFlow.flags();
        NBTCompound nbt = itemStack.getNBT();
        NBTCompound compound = nbt;
        // When flags is null, absent NBT or an absent sub-compound yields Optional.empty;
        // otherwise the string is read straight from the item's own NBT without descending.
        if (flags == null) {
            if (nbt == null) {
                return Optional.empty();
            }
            compound = nbt.getCompoundTagOrNull(compoundKeySite(28801, 0x58ae22bd481e22feL ^ decrypted_x));
        }
        if (flags == null && compound == null) {
            return Optional.empty();
        }
        // A missing or non-string tag gives a null value, which ofNullable turns into
        // Optional.empty.
        return Optional.ofNullable(compound.getStringTagValueOrNull(valueKeySite(14735, 0x4989657ba6386bf3L ^ decrypted_x)));
    }

    /**
     * Takes its arguments in the reverse order of getStringTag: callback[0] is the ItemStack and
     * callback[1] the Long key.
     */
    public static Optional getStringListTag(Object[] callback) {
        ItemStack itemStack = (ItemStack) callback[0];
        long decrypted_x = (Long) callback[1];
        decrypted_x = myCryptographicKey ^ decrypted_x;
        int[] flags = ControlFlow.flags();
        NBTCompound nbt = itemStack.getNBT();
        NBTCompound compound = nbt;
        if (flags == null) {
            if (nbt == null) {
                return Optional.empty();
            }
            compound = nbt.getCompoundTagOrNull(listCompoundKeySite(799, 0x1604130cbbe0a413L ^ decrypted_x));
        }
        if (flags == null && compound == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(compound.getStringListTagOrNull(listKeySite(24629, 0x38b6c14cb2b9473fL ^ decrypted_x)));
    }

    /**
     * Decodes UTF-8-style bytes into chars. For example, 0xC3 0xA9 becomes (0x03 << 6) | 0x29 =
     * 0xE9.
     */
    private static String decodeBytes(byte[] bytes) {
        int d = 0;
        char[] c = new char[bytes.length];
        int j;
        int i = -1;
        int le = bytes.length;
        while (++i < le) {
            // Bytes below 192 are copied as single chars, including 128 to 191.
            if ((j = bytes[i] & 0xFF) < 192) {
                c[d++] = (char) j;
            } else if (j < 224) {
                c[d++] = (char) ((j & 0x1F) << 6 | bytes[++i] & 0x3F);
            } else if (i < le - 2) {
                c[d++] = (char) ((j & 0x0F) << 12 | (bytes[++i] & 0x3F) << 6 | bytes[++i] & 0x3F);
            }
        }
        return new String(c, 0, d);
    }

    /**
     * Returns the cached plaintext if present; otherwise it decrypts encryptedStrings at the
     * derived index with key as the DES key and caches the result.
     */
    private static String decryptString(int indexE, long key) {
        try {
            // The table index mixes the low 15 bits of key into indexE; for instance key & 0x7FFF
            // = 0x0001 and indexE = 0x2CB6 give 0x2CB6 ^ 0x0001 ^ 0x2CB7 = 0.
            int indexD = indexE ^ (int) (key & 0x7FFFL) ^ 0x2CB7;
            if (decryptedStrings[indexD] == null) {
                Object[] tools;
                try {
                    // A thread's first call builds its cipher tools once and stores them under its
                    // id; later calls on that thread reuse them.
                    Long threadId = Thread.currentThread().getId();
                    tools = decrypters.get(threadId);
                    if (tools == null) {
                        tools = new Object[3];
                        tools[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        tools[1] = SecretKeyFactory.getInstance("DES");
                        tools[2] = new IvParameterSpec(new byte[8]);
                        decrypters.put(threadId, tools);
                    }
                } catch (Exception err) {
                    throw new RuntimeException("", err);
                }
                // Same big-endian byte split as in the static initializer, but applied to the
                // caller's key.
                byte[] keybytes = new byte[8];
                keybytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keybytes[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec desKeySpec = new DESKeySpec(keybytes);
                SecretKey secretKey = ((SecretKeyFactory) tools[1]).generateSecret(desKeySpec);
                ((Cipher) tools[0]).init(2, secretKey, (IvParameterSpec) tools[2]);
                // Cipher.init is repeated on every cache miss because each index may use a
                // different key.
                byte[] encrypted = encryptedStrings[indexD].getBytes("ISO-8859-1");
                decryptedStrings[indexD] = decodeBytes(((Cipher) tools[0]).doFinal(encrypted));
            }
            return decryptedStrings[indexD];
        } catch (Throwable err) {
            throw sneakyThrow(err);
        }
    }

    // Resolves the string once, then binds the call site to the constant
    private static Object resolveString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        // Runs only on the site's first invocation; args holds the boxed int index and long key
        // collected by bootstrap.
        String decrypted = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // Replaces the target with a constant that ignores its (int, long) arguments, so later
        // calls return the cached string without decrypting again.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decrypted), 0, int.class, long.class));
        return decrypted;
    }

    /**
     * Links a (int, long) -> String call site whose first target collects the call arguments into
     * an Object[] and feeds them, with lookup, site and name, into resolveString.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType forType) {
        MutableCallSite site = new MutableCallSite(forType);
        try {
            // explicitCastArguments adapts the collector's Object parameters and return value back
            // to forType, so invokeExact at the call sites matches.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolverHandle()
                    .asCollector(Object[].class, forType.parameterCount()), 0, lookup, site, name), forType));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name)
                    .append("").append(forType.toString()).toString(), e);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without a throws clause; the
     * RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use, then invokes its current target. Before resolution that target is
     * resolveString, and after it the rebound constant.
     */
    private static String messageSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linking error is stored in the cell, so every later call rethrows that same
                // error instead of retrying the link.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 the handle of the static method named by the empty string with bootstrap's
     * signature; reflective failures are stored as LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ItemTagReader.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Must stay exactly (int, long) -> String, because invokeExact in the key accessors and the
     * type check in Linkage.site both require an exact match.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy-link pattern as messageSite, using cell 2; it yields the compound key used by
     * getStringTag.
     */
    private static String compoundKeySite(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; yields the string tag key read by getStringTag.
     */
    private static String valueKeySite(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; yields the compound key used by getStringListTag.
     */
    private static String listCompoundKeySite(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; yields the list tag key read by getStringListTag.
     */
    private static String listKeySite(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 6 the handle that bootstrap collects arguments into, found by resolverType;
     * errors are cached as for bootstrapHandle.
     */
    private static MethodHandle resolverHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(ItemTagReader.class, "", resolverType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType resolverType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Caches linked call sites and handles, or the error that linking them raised.
     */
    private static final class Linkage {
        /**
         * Cells 0 to 6 are shared by all threads; a cell, once set, is never replaced.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result, so racing threads all get back the same
         * stored Linkage, whether it holds a value or an error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached linking error on each access; otherwise returns the linked object.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected MethodType; a result that is not a CallSite or has a
         * different target type is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup, then converts its result to the
         * class in arguments[2] through an identity handle.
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
         * Maps a reflective exception to the matching LinkageError subtype, or returns its cause
         * directly when that cause is already a LinkageError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError ret = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                ret = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                ret = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                ret = new NoSuchFieldError(thrown.getMessage());
            }
            // Keeps the original cause, or the exception itself when it has none, so the stack
            // trace is not lost.
            ret.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return ret;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the key accessors to pass resolution
         * failures through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
