/*
 * Defines a command that, on each run, switches the plugin's listener manager on or off from an
 * async task and tells the sender the outcome in green or red. Each text it hands to BaseCommand
 * or sends is fetched through its own CallSite. The first call links that site through a bootstrap
 * method of this class, and bootstrapStringLookup decrypts the text with DES from a table the
 * static initializer fills. It then pins the text as a constant. CallSiteLinker's seven cells
 * cache linked sites, bootstrap handles and link failures, so each is built at most once.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.folia.FoliaScheduler;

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

public class CommandAction extends BaseCommand {
    /**
     * Rebuilds the same 64-bit key for each of the three strings and XORs a different constant
     * onto it, so the hash each string site receives depends on the caller's key parts; the three
     * strings, the plugin and false go to BaseCommand.
     */
    public CommandAction(int keyHigh, LpxPluginImpl plugin, int keyMiddle, char keyLow) {
        super(plugin, stringSite0(28738, 0x160d76d72416fa60L ^ constructorKey(keyHigh, keyMiddle, keyLow)),
                stringSite1(2581, 0x237026d7ac6f0035L ^ constructorKey(keyHigh, keyMiddle, keyLow)),
                stringSite2(6891, 0x6cb9e910833b10caL ^ constructorKey(keyHigh, keyMiddle, keyLow)), false);
    }

    // Joins the key parts passed by the caller and mixes them with the class key
    private static long constructorKey(int keyHigh, int keyMiddle, char keyLow) {
        // keyHigh fills bits 32-63, the low 16 bits of keyMiddle go to bits 16-31 (shift left 48,
        // then unsigned right 32) and keyLow to bits 0-15; for example 1, 2, 3 give
        // 0x0000000100020003 before the XOR.
        return ((long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ key;
    }

    /**
     * Expects args as a Long, the sender and a String array, in that order.
     */
    @Override
    public void execute(Object[] args) {
        ((Long) args[0]).longValue();
        CommandSender sender = (CommandSender) args[1];
        String[] out = (String[]) args[2];
        // The toggle runs on the async scheduler, so execute returns before the state changes or
        // the reply is sent.
        FoliaScheduler.getAsyncScheduler().runNow(context.getPlugin(), (task) -> {
            // resultKey layers a second constant onto derivedKey and goes to setRunningAndReset,
            // while both message lookups use derivedKey.
            long derivedKey = key ^ 0x1a8bf53d296cL;
            long resultKey = derivedKey ^ 0x2b5cfb0c079bL;
            String cached = MessageCommand.getKey();
            // Toggles the listener state and reports the new state to the sender
            EventLoopManager listenerManager = this.context.getListenerManager(new Object[0]);
            // The state is read before the write; when MessageCommand.getKey() returns null the
            // same value is written back, so the state does not flip.
            boolean previousRunning = this.context.getListenerManager(new Object[0]).isRunning(new Object[0]);
            listenerManager.setRunningAndReset(new Object[]{resultKey, cached != null ? !previousRunning : previousRunning});
            // The state is read again after the write: running false with a non-null key becomes
            // true and gives green, running true becomes false and gives red, and a null key
            // always gives red.
            if (cached != null && this.context.getListenerManager(new Object[0]).isRunning(new Object[0])) {
                sender.sendMessage(this.context.getConfigHolder(new Object[0]).getMessages(new Object[0]).getPrefix(new Object[0]) + ChatColor.GREEN + stringSite3(19755, 0x760f411e52b2fc38L ^ derivedKey));
            } else {
                sender.sendMessage(this.context.getConfigHolder(new Object[0]).getMessages(new Object[0]).getPrefix(new Object[0]) + ChatColor.RED + stringSite4(30277, 0x1676782e36594750L ^ derivedKey));
            }
        });
    }

    /**
     * Mixed into every derived key in this class, so every DES key and string hash depends on it.
     */
    private static final long key = 37145576289399L;

    /**
     * Cell 0 holds the linked site for the first constructor string; when empty it is linked
     * through the cell-1 bootstrap with type (int,long)String, and keep stores either the site or
     * the LinkageError, so a failed link is rethrown by get() on later calls instead of being
     * retried.
     */
    private static String stringSite0(int index, long hash) {
        CallSiteLinker cellLinker = CommandAction.CallSiteLinker.cells.get(0);
        if (cellLinker == null) {
            try {
                Object site = CommandAction.CallSiteLinker.site(callSiteBootstrapHandle(), MethodHandles.lookup(), (String) "", CommandAction.stringType());
                cellLinker = CommandAction.CallSiteLinker.keep(0, site, null);
            } catch (LinkageError error) {
                cellLinker = CommandAction.CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int,long)String shape, which site() has already
            // checked against the target's type.
            return (String) ((CallSite) cellLinker.get()).getTarget().invokeExact(index, hash);
        } catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, checked ones included; the throw keyword is
            // there for the compiler only.
            throw CommandAction.CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Finds, once, a static method of this class with the (Lookup,String,MethodType)CallSite shape
     * and caches its handle in cell 1; reflective failures are turned into LinkageErrors by
     * failure() and cached the same way.
     */
    private static MethodHandle callSiteBootstrapHandle() {
        AtomicReferenceArray arrayCells = CommandAction.CallSiteLinker.cells;
        int bootstrapCell = 1;
        CallSiteLinker linkerCell = (CallSiteLinker) arrayCells.get(bootstrapCell);
        if (linkerCell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class self = CommandAction.class;
                String methodName = "";
                MethodType bootstrapType = CommandAction.callSiteBootstrapType();
                MethodHandle handle = lookup.findStatic(self, methodName, bootstrapType);
                linkerCell = CommandAction.CallSiteLinker.keep(bootstrapCell, handle, null);
            } catch (ReflectiveOperationException ex) {
                LinkageError error = CommandAction.CallSiteLinker.failure(ex);
                linkerCell = CommandAction.CallSiteLinker.keep(bootstrapCell, null, error);
            } catch (LinkageError error) {
                linkerCell = CommandAction.CallSiteLinker.keep(bootstrapCell, null, error);
            }
        }
        return (MethodHandle) linkerCell.get();
    }

    private static MethodType callSiteBootstrapType() {
        Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, (Class[]) params);
    }

    private static MethodType stringType() {
        Class[] params = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, (Class[]) params);
    }

    /**
     * Same scheme as stringSite0 using cell 2; the string sites use cells 0, 2, 3, 4 and 5, one
     * each, so each links its own MutableCallSite.
     */
    private static String stringSite1(int index, long hash) {
        CallSiteLinker cellLinker = CommandAction.CallSiteLinker.cells.get(2);
        if (cellLinker == null) {
            try {
                CallSite site = (CallSite) CommandAction.CallSiteLinker.site(callSiteBootstrapHandle(), MethodHandles.lookup(), (String) "", CommandAction.stringType());
                cellLinker = CommandAction.CallSiteLinker.keep(2, (Object) site, null);
            } catch (LinkageError error) {
                cellLinker = CommandAction.CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cellLinker.get()).getTarget().invokeExact(index, hash);
        } catch (Throwable throwable) {
            throw CommandAction.CallSiteLinker.pass(throwable);
        }
    }

    private static String stringSite2(int index, long hash) {
        CallSiteLinker cellLinker = CommandAction.CallSiteLinker.cells.get(3);
        if (cellLinker == null) {
            try {
                CallSite site = (CallSite) CommandAction.CallSiteLinker.site(callSiteBootstrapHandle(), MethodHandles.lookup(), (String) "", CommandAction.stringType());
                cellLinker = CommandAction.CallSiteLinker.keep(3, (Object) site, null);
            } catch (LinkageError error) {
                cellLinker = CommandAction.CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cellLinker.get()).getTarget().invokeExact(index, hash);
        } catch (Throwable throwable) {
            throw CommandAction.CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 4, used for the text sent in green.
     */
    private static String stringSite3(int index, long hash) {
        CallSiteLinker cellLinker = CommandAction.CallSiteLinker.cells.get(4);
        if (cellLinker == null) {
            try {
                CallSite site = (CallSite) CommandAction.CallSiteLinker.site(callSiteBootstrapHandle(), MethodHandles.lookup(), (String) "", CommandAction.stringType());
                cellLinker = CommandAction.CallSiteLinker.keep(4, (Object) site, null);
            } catch (LinkageError error) {
                cellLinker = CommandAction.CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cellLinker.get()).getTarget().invokeExact(index, hash);
        } catch (Throwable throwable) {
            throw CommandAction.CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 5, used for the text sent in red.
     */
    private static String stringSite4(int index, long hash) {
        CallSiteLinker cellLinker = CommandAction.CallSiteLinker.cells.get(5);
        if (cellLinker == null) {
            try {
                CallSite site = (CallSite) CommandAction.CallSiteLinker.site(callSiteBootstrapHandle(), MethodHandles.lookup(), (String) "", CommandAction.stringType());
                cellLinker = CommandAction.CallSiteLinker.keep(5, (Object) site, null);
            } catch (LinkageError error) {
                cellLinker = CommandAction.CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cellLinker.get()).getTarget().invokeExact(index, hash);
        } catch (Throwable throwable) {
            throw CommandAction.CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Caches in cell 6 the handle that each linked site calls on its first use, with shape
     * (Lookup,MutableCallSite,String,Object[])Object.
     */
    private static MethodHandle stringSiteBootstrapHandle() {
        AtomicReferenceArray arrayCells = CommandAction.CallSiteLinker.cells;
        int bootstrapCell = 6;
        CallSiteLinker linkerCell = (CallSiteLinker) arrayCells.get(bootstrapCell);
        if (linkerCell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class self = CommandAction.class;
                String methodName = "";
                MethodType bootstrapType = CommandAction.stringSiteBootstrapType();
                MethodHandle handle = lookup.findStatic(self, methodName, bootstrapType);
                linkerCell = CommandAction.CallSiteLinker.keep(bootstrapCell, handle, null);
            } catch (ReflectiveOperationException ex) {
                LinkageError error = CommandAction.CallSiteLinker.failure(ex);
                linkerCell = CommandAction.CallSiteLinker.keep(bootstrapCell, null, error);
            } catch (LinkageError error) {
                linkerCell = CommandAction.CallSiteLinker.keep(bootstrapCell, null, error);
            }
        }
        return (MethodHandle) linkerCell.get();
    }

    private static MethodType stringSiteBootstrapType() {
        Class[] params = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, (Class[]) params);
    }

    /**
     * Pairs a cached value with a cached LinkageError; exactly one of them is set by the callers
     * shown.
     */
    private static final class CallSiteLinker {
        /**
         * Cells 0 and 2-5 hold string sites, cells 1 and 6 the two bootstrap handles.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            CallSiteLinker linker = new CallSiteLinker(value, error);
            // Only the first linker stored in a cell wins; a thread that loses the race drops its
            // own and gets the stored one, so all callers share one site or one error.
            cells.compareAndSet(cell, null, linker);
            return (CallSiteLinker) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type) and returns its result only if it is a
         * CallSite whose target has exactly the requested type.
         */
        static Object site(MethodHandle handle, Object... invocationArgs) {
            try {
                Object plainSite = handle.invokeWithArguments(invocationArgs);
                if (!(plainSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // invocationArgs[2] is the requested MethodType; a target of another type is
                // refused here so the later invokeExact cannot fail on shape.
                if (!((CallSite) plainSite).getTarget().type().equals(invocationArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return plainSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... invocationArgs) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) ((Class) invocationArgs[2])).invoke(handle.invokeWithArguments(invocationArgs));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: a LinkageError cause is returned
         * as it is, otherwise IllegalAccess, NoSuchMethod and NoSuchField each get their own error
         * and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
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
            // The cause is the original cause when there is one, else the exception itself.
            linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Per-thread cipher objects keyed by thread id, so a thread reuses its Cipher, factory and IV
     * across lookups.
     */
    private static final Map threadArgsCache = new HashMap<>(13);
    /**
     * Ciphertext of each string by slot; decodedStrings keeps the plaintext for the same slot once
     * decrypted.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    /**
     * Decrypts the string on the site's first call and returns it.
     */
    private static Object bootstrapStringLookup(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String deobfuscated = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        MethodHandle handle = MethodHandles.constant(String.class, deobfuscated);
        // dropArguments makes the constant accept and ignore (int,long) to match the site's type,
        // so later calls through the site return the string without decrypting.
        handle = MethodHandles.dropArguments(handle, 0, int.class, long.class);
        site.setTarget(handle);
        return deobfuscated;
    }

    static {
        try {
            long derivedKey = key ^ 0x5b2525c12bcfL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the key big-endian into bytes: byte i is (k << 8i) >>> 56, so
            // 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (derivedKey >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (derivedKey << 8 * i >>> 56);
                ++i;
            }
            DESKeySpec desSpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(desSpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivSpec);
            // Decrypts the string table chunk by chunk; each chunk is prefixed with its length
            String[] decrypted = new String[5];
            int count = 0;
            String encryptedData = "";
            int dataLength = ""
                    .length();
            // Each segment's first chunk has a fixed length, 40 here and 16 for the second
            // segment; after each chunk, the char that follows gives the next chunk's length, and
            // offset++ steps past that char.
            char chunkLength = '(';
            int offset = -1;
            chunks: while (true) {
                offset++;
                String chunk = encryptedData.substring(offset, offset + chunkLength);
                // Stage -1 marks the first segment and 0 the second; when the first runs out the
                // loop loads the second, and when that runs out the collected strings become
                // encodedStrings and the loop exits.
                int stage = -1;
                while (true) {
                    // ISO-8859-1 maps each char 0-255 to one byte, so the chunk's ciphertext bytes
                    // are recovered exactly.
                    String plain = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        case 0:
                            decrypted[count++] = plain;
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = encryptedData.charAt(offset);
                                break;
                            }
                            encodedStrings = decrypted;
                            decodedStrings = new String[5];
                            break chunks;
                        default:
                            decrypted[count++] = plain;
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = encryptedData.charAt(offset);
                                continue chunks;
                            }
                            encryptedData = "";
                            dataLength = ""
                                    .length();
                            chunkLength = '\u0010';
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = encryptedData.substring(offset, offset + chunkLength);
                    stage = 0;
                }
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Generic erasure lets any throwable, checked or not, leave without a throws clause; the
     * RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 into chars.
     */
    private static String decodeUtf8(byte[] s) {
        int i = 0;
        int written = 0;
        int length = s.length;
        // One slot per input byte is enough, since each char takes at least one byte.
        char[] out = new char[length];
        while (i < length) {
            int b = 255 & s[i];
            // Bytes below 192, stray continuation bytes included, become one char each.
            if (b < 192) {
                out[written++] = (char) b;
            } else {
                if (b < 224) {
                    int b2 = s[++i];
                    // Example: 0xC3 0xA9 gives (3 << 6) | 0x29 = 233.
                    out[written++] = (char) (((char) (b & 31) << 6) | ((char) (b2 & 63)));
                } else if (i < length - 2) {
                    int b2 = s[++i];
                    int b3 = s[++i];
                    out[written++] = (char) (((char) (b & 15) << 12) | ((char) ((b2 & 63) << 6)) | ((char) (b3 & 63)));
                }
            }
            i++;
        }
        return new String(out, 0, written);
    }

    /**
     * Returns the string for a slot, decrypting it once and caching the result in decodedStrings.
     */
    private static String decryptString(int index, long hash) {
        Object[] argsObj;
        try {
            byte[] keyBytes;
            // The slot comes from the low 15 bits of hash XOR index XOR 11276; for example index
            // 11277 with those hash bits all zero gives slot 1.
            int iv = (int) (hash & 32767) ^ (index ^ 11276);
            if (decodedStrings[iv] == null) {
                try {
                    // Cipher objects are created once per thread and reused from threadArgsCache.
                    Long threadId = Thread.currentThread().getId();
                    argsObj = (Object[]) threadArgsCache.get(threadId);
                    if (argsObj == null) {
                        argsObj = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        threadArgsCache.put(threadId, argsObj);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                keyBytes = new byte[8];
                // The DES key is built from the hash, big-endian, as in the static initializer.
                keyBytes[0] = (byte) (hash >>> 56);
                int i = 1;
                while (i < 8) {
                    keyBytes[i] = (byte) (hash << 8 * i >>> 56);
                    ++i;
                }
                DESKeySpec desSpec = new DESKeySpec(keyBytes);
                SecretKey key = ((SecretKeyFactory) argsObj[1]).generateSecret(desSpec);
                ((Cipher) argsObj[0]).init(2, key, (IvParameterSpec) argsObj[2]);
                // keyBytes is reused here to hold the slot's ciphertext.
                keyBytes = encodedStrings[iv].getBytes("ISO-8859-1");
                decodedStrings[iv] = decodeUtf8(((Cipher) argsObj[0]).doFinal(keyBytes));
            }
            String string = decodedStrings[iv];
            return string;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Creates a MutableCallSite of the requested type whose first target feeds its arguments,
     * together with the caller, the site and the name, into the cell-6 bootstrap handle.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite returnCallSite = new MutableCallSite(type);
        try {
            // asCollector packs the site's arguments, here (int,long), into the Object[]
            // parameter.
            MethodHandle callSiteBootstrap = CommandAction.stringSiteBootstrapHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle initializedBootstrap = MethodHandles.insertArguments(callSiteBootstrap, 0, caller, returnCallSite, name);
            // explicitCastArguments adapts the handle's Object return and boxed arguments to the
            // site's exact type.
            MethodHandle returnBootstrap = MethodHandles.explicitCastArguments(initializedBootstrap, type);
            returnCallSite.setTarget(returnBootstrap);
        } catch (Exception e) {
            // Failures are wrapped with the name and type in the message.
            throw new RuntimeException("" + "" + name + "" + type.toString(), e);
        }
        return returnCallSite;
    }
}
