/*
 * Builds a Bukkit command that opens a menu for the sending player through the plugin's packet
 * protocol stage. The command's registration strings are stored DES-encrypted in a small table.
 * Each string is decrypted on demand with a key the caller packs into a long. Three call sites are
 * linked lazily through method handles, and after its first call each one returns its string as a
 * constant. Link results and failures are kept in an atomic array, so every thread sees the same
 * outcome.
 */
package it.jalvedex.check;

import it.jalvedex.anticheat.BaseCommand;
import it.jalvedex.anticheat.LpxPluginImpl;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PlayerCommand extends BaseCommand {

    /**
     * Mixed into every key the constructor derives, so the same arguments only work together with
     * this value.
     */
    private static final long seed;
    /**
     * Ciphertext entries, one char per byte, as the ISO-8859-1 round trip in decryptString
     * requires.
     */
    private static final String[] strings;
    /**
     * Plaintext per table index, filled on first decryption and returned directly afterwards.
     */
    private static final String[] cache;
    /**
     * Maps a thread id to its own cipher, key factory and IV, so a thread reuses one cipher
     * instance across decryptions.
     */
    private static final Map threadCiphers;

    public PlayerCommand(final int n, final short n2, final int n3, final LpxPluginImpl protocolGuard) {
        // The three int/short/int arguments pack into one long: n fills bits 32 to 63, the low 16
        // bits of n2 fill bits 16 to 31, and the low 16 bits of n3 fill bits 0 to 15. For example,
        // n2 = 1 and n3 = 0x12345 give 0x10000 | 0x2345. Each decrypt call XORs this long with its
        // own constant to get a different key.
        super(protocolGuard, decryptFirst(22686, 0x52793e87099b3173L ^ (((long) n << 32 | (long) n2 << 48 >>> 32 | (long) n3 << 48 >>> 48) ^ PlayerCommand.seed)), decryptSecond(16763, 0x3dd30a55492e2894L ^ (((long) n << 32 | (long) n2 << 48 >>> 32 | (long) n3 << 48 >>> 48) ^ PlayerCommand.seed)), decryptThird(21863, 0x78dc726b66833c8bL ^ (((long) n << 32 | (long) n2 << 48 >>> 32 | (long) n3 << 48 >>> 48) ^ PlayerCommand.seed)), true);
    }

    static {
        // Any failure here is rethrown unchanged, and the JVM reports it as a failed class
        // initialization.
        try {
            seed = 43127005102742L;
            threadCiphers = new HashMap(13);
            final long n = 43127005102742L ^ 0x2f76416ea22eL;
            final Cipher instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance("DES");
            final byte[] array = new byte[8];
            // Writes the long into the key most significant byte first; for example,
            // 0x0102030405060708 becomes bytes 01 to 08.
            array[0] = (byte) (n >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte) (n << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // Decrypts the length-prefixed chunks of the packed string table
            final String[] array2 = new String[3];
            int n3 = 0;
            String s = "";
            final int endIndex = s.length();
            // The first chunk is 16 chars long. Each later chunk is preceded by one char holding
            // its length, which the ++n2 at the top of the loop steps over.
            int length = '\u0010';
            int n2 = -1;
            while (true) {
                ++n2;
                array2[n3++] = decodeUtf8(instance.doFinal(s.substring(n2, n2 + length).getBytes("ISO-8859-1"))).intern();
                if ((n2 += length) >= endIndex) {
                    break;
                }
                length = s.charAt(n2);
            }
            strings = array2;
            // One slot per entry of strings, so decryptString indices must fall in 0 to 2.
            cache = new String[3];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public void execute(final Object[] array) {
        // Argument layout: index 0 is a Long, index 1 the sender and index 2 the argument array.
        // The sender must be a Player or the cast below throws ClassCastException.
        final CommandSender commandSender = (CommandSender) array[1];
        final String[] array2 = (String[]) array[2];
        final long n = (Long) array[0];
        this.context.getPacketProtocol(new Object[0]).getStage(new Object[0]).openMenu(new Object[]{(Player) commandSender, n ^ 0x37614ffc4b5bL});
    }

    /**
     * Decodes the modified-UTF-8 form produced by DES decryption. Each byte gives at most one
     * char, so a char array the size of the input always suffices.
     */
    private static String decodeUtf8(final byte[] array) {
        final int length;
        final char[] array2 = new char[length = array.length];
        int n = 0;
        int i = 0;
        while (i < length) {
            // Lead bytes below 192 are copied as they are, so a stray continuation byte (128 to
            // 191) becomes its own char.
            final int n2 = 0xFF & array[i];
            if (n2 < 192) {
                array2[n++] = (char) n2;
            } else if (n2 < 224) {
                // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                array2[n++] = (char) ((char) (n2 & 0x1F) << 6 | (char) ((byte) array[++i] & 0x3F));
            } else if (i < length - 2) {
                array2[n++] = (char) ((char) (n2 & 0xF) << 12 | (char) ((char) ((byte) array[++i] & 0x3F) << 6 | (char) ((byte) array[++i] & 0x3F)));
            }
            ++i;
        }
        return new String(array2, 0, n);
    }

    // Decrypts and caches one table entry, using a cipher kept per thread
    private static String decryptString(final int ciphertextIndex, final long n3) {
        try {
            // The low 15 bits of the key, XORed with the index and 18047, select the table slot,
            // so the caller's index and key must agree.
            final int n4 = ciphertextIndex ^ (int) (n3 & 0x7FFFL) ^ 18047;
            if (PlayerCommand.cache[n4] == null) {
                Object[] array;
                try {
                    final Long id = Thread.currentThread().getId();
                    array = (Object[]) PlayerCommand.threadCiphers.get(id);
                    if (array == null) {
                        PlayerCommand.threadCiphers.put(id, array = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])});
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }
                final byte[] array2 = new byte[8];
                array2[0] = (byte) (n3 >>> 56);
                for (int i = 1; i < 8; ++i) {
                    array2[i] = (byte) (n3 << i * 8 >>> 56);
                }
                ((Cipher) array[0]).init(2, ((SecretKeyFactory) array[1]).generateSecret(new DESKeySpec(array2)), (IvParameterSpec) array[2]);
                // The key is rebuilt from n3 on every miss. The result is cached, so later calls
                // with the same slot skip the cipher.
                PlayerCommand.cache[n4] = decodeUtf8(((Cipher) array[0]).doFinal(PlayerCommand.strings[n4].getBytes("ISO-8859-1")));
            }
            return PlayerCommand.cache[n4];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Runs on the first call through a linked site. It rebinds the site to a constant that ignores
     * its int and long arguments, so later calls never decrypt again.
     */
    private static Object bootstrapString(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final Object[] array) {
        final String decryptString = decryptString((int) array[0], (long) array[1]);
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decryptString), 0, Integer.TYPE, Long.TYPE));
        return decryptString;
    }

    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // Sets the site's first target: it gathers the call's arguments into an Object[], puts
            // lookup, site and name in front, and casts the result to the site's type. The first
            // call then reaches the helper, which relinks the site.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(helperHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{lookup, mutableCallSite, s}), methodType));
            return mutableCallSite;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), ex);
        }
    }

    /**
     * Throws any Throwable without declaring it. The RuntimeException return type lets callers
     * write throw rethrow(t), so the compiler treats the branch as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links slot 0 once, using the bootstrap handle from slot 1, then calls the site's current
     * target with (n, n2). If linking failed, the stored error is thrown again on each call.
     */
    private static String decryptFirst(final int n, final long n2) {
        CallLinkage callLinkage;
        if ((callLinkage = CallLinkage.cells.get(0)) == null) {
            try {
                callLinkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", decryptType()}), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Finds the bootstrap method once and keeps it in slot 1. A reflective failure is turned into
     * the matching LinkageError and stored in place of the handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage callLinkage;
        if ((callLinkage = CallLinkage.cells.get(1)) == null) {
            try {
                callLinkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PlayerCommand.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(ex));
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same as decryptFirst but uses slot 2, so its site is linked separately.
     */
    private static String decryptSecond(final int n, final long n2) {
        CallLinkage callLinkage;
        if ((callLinkage = CallLinkage.cells.get(2)) == null) {
            try {
                callLinkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", decryptType()}), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same as decryptFirst but uses slot 3.
     */
    private static String decryptThird(final int n, final long n2) {
        CallLinkage callLinkage;
        if ((callLinkage = CallLinkage.cells.get(3)) == null) {
            try {
                callLinkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", decryptType()}), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Finds the helper with helperType's shape once and keeps it in slot 4, with the same failure
     * handling as bootstrapHandle.
     */
    private static MethodHandle helperHandle() {
        CallLinkage callLinkage;
        if ((callLinkage = CallLinkage.cells.get(4)) == null) {
            try {
                callLinkage = CallLinkage.keep(4, MethodHandles.lookup().findStatic(PlayerCommand.class, "", helperType()), null);
            } catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(4, null, CallLinkage.failure(ex));
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    private static MethodType helperType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, one per slot in cells.
     */
    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(5);
        }

        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first value stored in a slot is kept. If two threads race, both build a result,
         * and the loser's is dropped while both return the winner's.
         */
        static CallLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            CallLinkage.cells.compareAndSet(n, null, new CallLinkage(o, linkageError));
            return CallLinkage.cells.get(n);
        }

        /**
         * Throws the stored error instead of returning, so a failed link fails again the same way
         * on every use.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap handle with (lookup, name, type). Array[2] must be the requested
         * MethodType, because the returned site's target type is compared against it.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                // Errors pass through unchanged, and any other throwable becomes a
                // BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle that takes at least two parameters and has a Lookup first. Its result
         * goes through identity on the class in array[2], which casts it and turns a wrong type
         * into an error.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) array[2]).invoke(methodHandle.invokeWithArguments(array));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception kind selects the
         * error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other kind.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the exception
            // itself.
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, so the call sites in the outer class can use it as a
         * throw expression.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
