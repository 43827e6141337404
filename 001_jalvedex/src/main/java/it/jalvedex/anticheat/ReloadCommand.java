/*
 * Reloads the plugin configuration for a command sender and replies with the configured prefix
 * followed by a green message. Every text the class uses is kept DES-encrypted. The static
 * initializer fills encryptedStrings, and each resolveStringN call links its own MutableCallSite
 * on first use through bootstrap and decryptBootstrap. decryptString picks a slot from the
 * caller's long key, decrypts it once into decryptedCache, and the call site is then retargeted to
 * a constant. CallSiteLinkage stores each link result or error once, so later calls reuse it.
 */
package it.jalvedex.anticheat;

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
     * XORed into every key the constructor derives, and into the initializer's DES key.
     */
    private static final long seed;
    /**
     * Ciphertext per slot, held as ISO-8859-1 characters; assigned once when the initializer's
     * decode loop finishes.
     */
    private static final String[] encryptedStrings;
    /**
     * Plaintext per slot, filled lazily by decryptString; null means the slot is not yet
     * decrypted.
     */
    private static final String[] decryptedCache;
    /**
     * Thread id to that thread's Cipher, SecretKeyFactory and zero IV, so each thread reuses its
     * own Cipher across decryptions.
     */
    private static final Map threadParams;

    static {
        try {

            seed = 67653098180486L;
            threadParams = new HashMap(13);
            long z = seed ^ 0x4bb4a7eee457L;
            Cipher cipher;
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (z >>> 56));

            // Byte i is bit group i counted from the top, giving big-endian order: for example,
            // 0x0102030405060708 yields bytes 01 through 08.
            for(int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) ((int) (z << index * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, the same IV
            // decryptString uses.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[4];
            int count = 0;
            String data = "";
            int length = "".length();
            char chunkLength = 16;
            int offset = -1;

            // Each chunk is prefixed by its length; the second data block switches to 24-character chunks
            //noinspection InfiniteLoopStatement
            decode:
            while(true) {
                // Skips the length character read after the previous chunk; on the first pass it
                // moves offset from -1 to 0.
                ++offset;
                String chunk = data.substring(offset, offset + chunkLength);
                int state = -1;

                while(true) {
                    // Characters map one-to-one to bytes under ISO-8859-1 before decryption, and
                    // the result is interned.
                    String decoded = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch(state) {
                        default:
                            strings[count++] = decoded;
                            offset += chunkLength;
                            // Characters remain, so the one at offset is the next chunk length,
                            // and restarting the outer loop skips past it.
                            if (offset < length) {
                                chunkLength = data.charAt(offset);
                                continue decode;
                            }

                            // The first block is used up, so decoding switches to the second block
                            // with a first chunk of 24 characters, starting again from offset -1.
                            data = "";
                            length = "".length();
                            chunkLength = 24;
                            offset = -1;
                            break;
                        case 0:
                            strings[count++] = decoded;
                            offset += chunkLength;
                            if (offset < length) {
                                chunkLength = data.charAt(offset);
                                // This break leaves only the switch, so the lines below read the
                                // next chunk and stay in state 0.
                                break;
                            }

                            // The decoded strings are published and the cache is created only
                            // after both blocks are decoded.
                            encryptedStrings = strings;
                            decryptedCache = new String[4];
                            break decode;
                    }

                    ++offset;
                    chunk = data.substring(offset, offset + chunkLength);
                    state = 0;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked cipher exception leave the static initializer unwrapped,
            // where the JVM reports it as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    @Override
    public void execute(Object[] params) {
        // params holds a long key, the sender and the argument array, in that order.
        long x = (Long) params[0];
        CommandSender sender = (CommandSender) params[1];
        String[] args = (String[]) params[2];
        this.context.reloadConfig();
        // The reply text comes from slot number 10392 under a key formed from x and a fixed mask;
        // that key also picks the cache slot in decryptString.
        sender.sendMessage(this.context.getConfigHolder(new Object[0]).getMessages(new Object[0]).getPrefix(new Object[0]) + ChatColor.GREEN + resolveString3(10392, x ^ 0x3a0440762fcdae79L));
    }

    /**
     * Each of the three superclass strings uses its own call site (cells 0, 2 and 3), slot number
     * and mask.
     */
    public ReloadCommand(long key, LpxPluginImpl plugin) {
        // the caller's key is combined with the class seed before it selects each string
        super(plugin, resolveString0(30406, key ^ seed ^ 0xcf930eaea38f87eL), resolveString1(20711, key ^ seed ^ 0x4510a3df0885e5dL), resolveString2(1035, key ^ seed ^ 0x769e69ae4e078ab0L), false);
    }

    // Decodes modified UTF-8 bytes into a string
    private static String decodeUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int count = 0;
        int length = bytes.length;

        for(int index = 0; index < length; ++index) {
            int value;
            // Values below 192 count as single characters, so continuation bytes 0x80 to 0xBF also
            // pass through as-is.
            if ((value = bytes[index] & 255) < 192) {
                chars[count++] = (char)value;
            } else if (value < 224) {
                // The two-byte lead gives 5 bits placed above the next byte's 6. For example, 0xC3
                // 0xA9 gives (3<<6)|0x29 = 0xE9.
                char high = (char)((char)(value & 31) << 6);
                ++index;
                chars[count++] = (char)(high | (char)(bytes[index] & 63));
            } else if (index < length - 2) {
                char high = (char)((char)(value & 15) << 12);
                ++index;
                high |= (char)(bytes[index] & 63) << 6;
                ++index;
                chars[count++] = (char)(high | (char)(bytes[index] & 63));
            }
        }

        // Multi-byte sequences produce one char each, so only the filled prefix of chars is kept.
        return new String(chars, 0, count);
    }

    private static String decryptString(int index, long key) {
        try {
            // The slot is index XOR the key's low 15 bits XOR 21911. For example, index 21910 with
            // low bits 0 gives slot 1. A slot outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            int cacheIndex = index ^ (int)(key & 32767L) ^ 21911;
            if (decryptedCache[cacheIndex] == null) {
                Object[] params;
                try {
                    Long threadId = Thread.currentThread().getId();
                    // A thread's first call creates its Cipher set, and later calls on that thread
                    // reuse it.
                    if ((params = (Object[])threadParams.get(threadId)) == null) {
                        params = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        threadParams.put(threadId, params);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                // This uses the same big-endian expansion as the initializer, so the whole long
                // key becomes the DES key.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)((int)(key >>> 56));

                for(int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory)params[1]).generateSecret(spec);
                ((Cipher)params[0]).init(2, secretKey, (IvParameterSpec)params[2]);
                byte[] data = encryptedStrings[cacheIndex].getBytes("ISO-8859-1");
                decryptedCache[cacheIndex] = decodeUtf8(((Cipher)params[0]).doFinal(data));
            }

            return decryptedCache[cacheIndex];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Runs on a call site's first invocation. It decrypts the string, then sets the site's target
     * to a constant that ignores its (int, long) arguments, so every later call through that site
     * returns this string.
     */
    private static Object decryptBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decryptString((Integer) args[0], (Long) args[1]);
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, new Class[]{Integer.TYPE, Long.TYPE}));
        return value;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            // The initial target gathers the call's arguments into an Object[] and prepends
            // lookup, site and name, matching dispatchType.
            MethodHandle handle = MethodHandles.insertArguments(resolveHandle1().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name});
            // explicitCastArguments adapts the Object-typed handle to the exact (int, long) String
            // type that invokeExact in resolveStringN requires.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + "" + name + "" + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to the type variable throws any Throwable, checked or not, without
     * wrapping.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * On the first call, links cell 0's call site, then invokes its current target. resolveString1
     * to resolveString3 do the same with cells 2, 3 and 4, so each one is bound to its own string.
     */
    private static String resolveString0(int index, long key) {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(resolveHandle0(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
            } catch (LinkageError error) {
                // A failed link is stored as well, so later calls rethrow the same error instead
                // of retrying.
                linked = CallSiteLinkage.keep(0, (Object)null, error);
            }
        }

        try {
            // invokeExact requires the static types (int, long) to String to match stringType
            // exactly.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds a static method of this class with bootstrapType's signature once, and caches the
     * handle or the error in cell 1.
     */
    private static MethodHandle resolveHandle0() {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReloadCommand.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into an unchecked LinkageError that can
                // be stored.
                linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String resolveString1(int index, long key) {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(resolveHandle0(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString2(int index, long key) {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(resolveHandle0(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString3(int index, long key) {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(resolveHandle0(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 5 the handle that bootstrap forwards first calls to; dispatchType matches
     * decryptBootstrap's parameters.
     */
    private static MethodHandle resolveHandle1() {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(ReloadCommand.class, "", dispatchType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(5, (Object)null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType dispatchType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    /**
     * Write-once cells, each holding either a linked value or the error from linking it. Cells 0,
     * 2, 3 and 4 hold call sites, and cells 1 and 5 hold method handles.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps the first result stored when threads race, and the
            // re-read returns that winner to every caller.
            cells.compareAndSet(cell, (Object)null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs a bootstrap and accepts its result only if it is a CallSite whose target type
         * equals arguments[2], the requested type. Other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only bootstraps whose first parameter is a Lookup, and passes the result
                // through an identity handle of the type in arguments[2].
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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

                // The cause is the original cause if there is one, else the exception itself.
                error.initCause((Throwable)(thrown.getCause() == null ? thrown : thrown.getCause()));
                return (LinkageError)error;
            }
        }

        /**
         * Lets invokeExact's Throwable escape methods that declare no checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
