/*
 * Implements a reload command: execute reloads the configuration through ConfigManager and sends
 * the sender the configured prefix followed by a green message. Each text it uses, including the
 * three strings handed to BaseCommand, is stored encrypted and recovered at run time. The static
 * block fills the encrypted table with DES/CBC. On its first call, each decryptSiteN method links
 * a MutableCallSite; the site's first invocation decrypts the entry for its (index, key) pair and
 * then rebinds itself to return that string as a constant. Keys come from XOR of fixed longs with
 * values the caller passes in, so callers must supply the matching parts.
 */
package it.jalvedex.check;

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

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class ReloadCommand extends BaseCommand {

    /**
     * Class-wide value mixed into constructorKey and into the static block's DES key.
     */
    private static final long KEY;
    /**
     * Ciphertexts filled by the static block; decryptString maps a string id to one slot here.
     */
    private static final String[] encryptedStrings;
    /**
     * Plaintext cache parallel to encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Per-thread cipher state, keyed by thread id.
     */
    private static final Map cipherCache;

    public ReloadCommand(ProtocolGuard guard, int keyHigh, byte keyMiddle, int keyLow) {
        // Each string is decrypted with a key built from the three constructor parts, so the parts
        // the caller passes decide what BaseCommand receives.
        super(guard, decryptSite0(9931, 0x9ae6428b936181fL ^ constructorKey(keyHigh, keyMiddle, keyLow)),
                decryptSite1(22474, 0x50a664e42d56e91dL ^ constructorKey(keyHigh, keyMiddle, keyLow)),
                decryptSite2(18157, 0x39c5dd8696be7838L ^ constructorKey(keyHigh, keyMiddle, keyLow)), false);
    }

    private static long constructorKey(int keyHigh, byte keyMiddle, int keyLow) {
        // Puts keyHigh in bits 32 to 63, the low byte of keyMiddle in bits 24 to 31 and the low 24
        // bits of keyLow in bits 0 to 23, then XORs the result with KEY; for example, parts 1, 2
        // and 3 give 0x0000000102000003 before the XOR.
        return ((long) keyHigh << 32 | (long) keyMiddle << 56 >>> 32 | (long) keyLow << 40 >>> 40) ^ KEY;
    }

    @Override
    public void execute(final Object[] strings) {
        final CommandSender sender = (CommandSender) strings[0];
        final String[] string = (String[]) strings[1];
        // The caller's seed both derives the reload key and decrypts the reply, so it has to match
        // for the reply text to decrypt.
        final long seed = (Long) strings[2];
        final long key = seed ^ 0x2C228EA22247L;
        ConfigManager.reloadConfig(key);
        final String[] sharedStrings = TellCommand.getSharedStrings();
        // Message layout: configured prefix text, then the green colour code, then the decrypted
        // reply.
        sender.sendMessage(ConfigManager.getSettings(new Object[0]).getPrefix(new Object[0]).getText(new Object[0])
                + ChatColor.GREEN + decryptSite3(1996, 0x62352e08d5fb9790L ^ seed));
        try {
            if (Launcher.getInstance() != null) {
                TellCommand.setSharedStrings(new String[1]);
            }
        } catch (final CheckException2 e) {
            throw e;
        }
    }

    static {
        KEY = 104267181688661L;
        cipherCache = new HashMap<>(13);
        encryptedStrings = new String[4];
        decryptedStrings = new String[4];
        try {
            // The 64-bit value from which the 8-byte DES key is taken, most significant byte
            // first.
            long l = KEY ^ 0x6EFE4BAB43CDL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] key = new byte[8];
            // Big-endian split: shifting left by 8*i and then unsigned right by 56 isolates byte
            // i, e.g. i = 1 keeps bits 48 to 55.
            key[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (l << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with a fixed IV.
            cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Decrypts the length-prefixed chunks of both tables into the encrypted string table.
            int index = 0;
            String a2 = "";
            int iV2 = "".length();
            // Length of the first chunk; every later chunk is preceded by a char that holds its
            // length.
            char chunkSize = '\u0010';
            int pos = -1;
        // After each chunk, pos lands on the next length char, and the ++pos at the loop head
        // steps past it before the substring is taken.
        Label_0927:
            while (true) {
                ++pos;
                String chunk = a2.substring(pos, pos + chunkSize);
                int arrayIndex = -1;
                while (true) {
                    // ISO-8859-1 maps each char from 0 to 255 to a single byte, so the chunk's
                    // chars become the ciphertext bytes unchanged.
                    final String dec = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // arrayIndex -1 means the first source and 0 the second; when the first source
                    // runs out the loop switches to the second, and when the second runs out the
                    // loop exits.
                    switch (arrayIndex) {
                        case 0:
                            encryptedStrings[index++] = dec;
                            if ((pos += chunkSize) < iV2) {
                                chunkSize = a2.charAt(pos);
                                break;
                            }
                            break Label_0927;
                        default:
                            encryptedStrings[index++] = dec;
                            if ((pos += chunkSize) < iV2) {
                                chunkSize = a2.charAt(pos);
                                continue Label_0927;
                            }
                            // Switches to the second source with a first chunk of 40 chars; its
                            // entries are still appended to encryptedStrings from the current
                            // index.
                            a2 = "";
                            iV2 = "".length();
                            chunkSize = '(';
                            pos = -1;
                            break;
                    }
                    ++pos;
                    chunk = a2.substring(pos, pos + chunkSize);
                    arrayIndex = 0;
                }
            }
        } catch (final Throwable t) {
            // Rethrows the failure unchecked, so class initialisation fails carrying the original
            // exception.
            throw rethrow(t);
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 style sequences into chars. Output is never longer
     * than input, so an array of bytes.length is enough, and n gives the real length.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int n = 0;
        int length;
        final char[] array = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int n2;
            // Bytes below 192 are copied as one char each, which includes continuation bytes 0x80
            // to 0xBF when they appear out of place.
            if ((n2 = 0xFF & bytes[i]) < 192) {
                array[n++] = (char) n2;
            } else if (n2 < 224) {
                char high = (char) ((char) (n2 & 0x1F) << 6);
                i++;
                char combined = (char) (high | (char) (bytes[i] & 0x3F));
                array[n++] = combined;
            } else if (i < length - 2) {
                char high = (char) ((char) (n2 & 0xF) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3F) << 6);
                i++;
                char combined = (char) (middle | (char) (bytes[i] & 0x3F));
                array[n++] = combined;
            }
        }
        return new String(array, 0, n);
    }

    /**
     * Maps hashptr and the low 15 bits of key to a table slot, decrypts that slot on its first
     * request and caches the plaintext.
     */
    private static String decryptString(final int hashptr, final long key) {
        try {
            // Example: hashptr 0x11A1 with key low bits 0x0002 gives 0x11A1 ^ 0x0002 ^ 0x11A0 = 3.
            final int arrayIndex = hashptr ^ (int) (key & 0x7FFFL) ^ 0x11A0;
            if (decryptedStrings[arrayIndex] == null) {
                Object[] state;
                try {
                    // Cipher objects hold state between init and doFinal, so keying them by thread
                    // id gives each thread its own set.
                    Long threadID = Thread.currentThread().getId();
                    state = (Object[]) cipherCache.get(threadID);
                    if (state == null) {
                        state = new Object[3];
                        state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        state[1] = SecretKeyFactory.getInstance("DES");
                        state[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadID, state);
                    }
                } catch (final Exception ex) {
                    throw new RuntimeException("", ex);
                }
                final byte[] key2 = new byte[8];
                // Same big-endian byte split as in the static block, but taken from this call's
                // key.
                key2[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    key2[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(key2);
                final SecretKey generateSecret = ((SecretKeyFactory) state[1]).generateSecret(spec);
                ((Cipher) state[0]).init(2, generateSecret, (IvParameterSpec) state[2]);
                final byte[] bytes = encryptedStrings[arrayIndex].getBytes("ISO-8859-1");
                decryptedStrings[arrayIndex] = decodeModifiedUtf8(((Cipher) state[0]).doFinal(bytes));
            }
            return decryptedStrings[arrayIndex];
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    // Decrypts on first use, then pins the call site to the decrypted constant.
    private static Object resolveConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // dropArguments keeps the site's (int, long) signature, so later invokeExact calls still
        // match the type but ignore their arguments and return the cached string.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * The initial target of the site collects the (int, long) arguments into an Object[] and calls
     * the resolver handle, with the lookup, the site and the name prepended.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolverHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name)
                    .append("").append(type.toString()).toString(), e);
        }
    }

    /**
     * Casts to an inferred unchecked type so that checked exceptions pass through undeclared; the
     * return statement is never reached.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 once and then invokes its target with (index, key); a linkage failure is stored
     * and rethrown on every later call.
     */
    private static String decryptSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long)String type, which siteType supplies and
            // Linkage.site checks.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a static handle of type bootstrapType, shared by the four decryptSite methods;
     * reflective failures are stored as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ReloadCommand.class, "", bootstrapType()), null);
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decryptSite0, but using cell 2.
     */
    private static String decryptSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Same as decryptSite0, but using cell 3.
     */
    private static String decryptSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Same as decryptSite0, but using cell 4.
     */
    private static String decryptSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 5 caches the handle of type resolverType that bootstrap binds into each site.
     */
    private static MethodHandle resolverHandle() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, MethodHandles.lookup().findStatic(ReloadCommand.class, "", resolverType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(5, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType resolverType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each resolved call site or handle, or the error raised while resolving it.
    private static final class Linkage {
        /**
         * Six cells: 0, 2, 3 and 4 hold call sites, and 1 and 5 hold method handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result; if two threads race, the later result
            // is discarded and both callers get the first.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, which comes after the lookup and the
                // name.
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
         * An existing LinkageError cause is returned as is; otherwise the error type follows the
         * exception class, with IncompatibleClassChangeError as the default.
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
            // The cause is the underlying cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
