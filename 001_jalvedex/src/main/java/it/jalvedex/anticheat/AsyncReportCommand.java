/*
 * Answers the report command by handing report building to the async scheduler and sending the
 * finished text back to the sender. Before that, execute refuses with a red message when
 * MessageCommand.getKey() is non-null and the listener manager says it is not running. Every piece
 * of text is fetched by an index and a seed: each resolveString method links its own
 * MutableCallSite through CallSiteLinkage. The first call through a site reaches
 * bootstrapConstant, which decrypts a STRINGS entry with DES, caches it, and pins the site to that
 * constant. The static initializer must fill STRINGS and KEY_SEED before any lookup, and every
 * seed is derived from KEY_SEED.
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

public class AsyncReportCommand extends BaseCommand {
    /**
     * Obtained once from the plugin. execute asks it whether it is running, and the async task
     * reads its settings state.
     */
    private final EventLoopManager checkHolder;
    private final ReportBuilder formatter;

    /**
     * Creates a new command instance.
     *
     * @param key0   First part of the string key
     * @param plugin The plugin instance
     * @param key1   Second part of the string key
     * @param key2   Third part of the string key
     */
    public AsyncReportCommand(char key0, LpxPluginImpl plugin, int key1, int key2) {
        // Each string seed is a fixed constant XORed with constructorKey, so all three key parts
        // must be right. A wrong part changes both the DES key and the table slot that
        // lookupString picks, and that lookup then throws or returns other text.
        super(plugin, resolveString0(12959, 0x48788e98ea3a44d8L ^ constructorKey(key0, key1, key2)),
                resolveString1(13066, 0x313d95bb49f0c54eL ^ constructorKey(key0, key1, key2)),
                resolveString2(17581, 0x2670a453054932e8L ^ constructorKey(key0, key1, key2)), false);
        this.checkHolder = plugin.getListenerManager(new Object[0]);
        this.formatter = new ReportBuilder(plugin);
    }

    // Combines the constructor's key parts with the class seed
    private static long constructorKey(char key0, int key1, int key2) {
        // Packs the parts into 64 bits: key0 fills bits 48-63, the low 32 bits of key1 land in
        // bits 16-47, and only the low 16 bits of key2 fill bits 0-15. For example, key0=1,
        // key1=2, key2=3 give 0x0001000000020003 before the XOR.
        return ((long) key0 << 48 | (long) key1 << 32 >>> 16 | (long) key2 << 48 >>> 48) ^ KEY_SEED;
    }

    /**
     * Executes the command.
     *
     * @param args An array containing [timestamp, sender, playerNames]
     */
    @Override
    public void execute(Object[] args) {
        // The casts throw ClassCastException if args does not hold a Long, a CommandSender and a
        // String[] in that order. timestamp also seeds the refusal message below.
        long timestamp = (long) args[0];
        CommandSender sender = (CommandSender) args[1];
        String[] playerNames = (String[]) args[2];
        String s=MessageCommand.getKey();
        // Check if timestamp is valid
        if (timestamp < 0) return;

        // The running check applies only when a key is present. With a null key the report is sent
        // whatever the listener manager's state.
        if(s!=null) {
            if(!checkHolder.isRunning(new Object[0])){
                // The first call through this site fixes the message, so that call's timestamp
                // must give the right seed. Later calls return the same text whatever timestamp
                // they pass.
                sender.sendMessage(ChatColor.RED+resolveString3(6090, 0x4a2cdc428f18a4daL ^ timestamp));
                return;
            }
        }

        // Send the report
        sendReport(new Object[]{sender});
    }

    /**
     * Builds the report asynchronously and sends it to the sender.
     *
     * @param args An array containing [sender]
     */
    private void sendReport(Object[] args) {
        CommandSender sender = (CommandSender) args[0];
        // The lambda captures sender and sends the message from the async task, so execute returns
        // before the report exists.
        FoliaScheduler.getAsyncScheduler().runNow(context.getPlugin(), (task) -> {
            long STRINGSHASH = KEY_SEED ^ 0xc53bb9e3b9fL;
            // Both values are KEY_SEED XORed with fixed constants. The second one is handed to
            // describeStats as a long, not as text.
            long SEPARATOR1 = STRINGSHASH ^ 0x2bb7328ebd68L;
            // The settings state is read when the task runs, not when the command was issued.
            String msg = formatter.describeStats(new Object[]{this.checkHolder.getSettings(new Object[0]).getState(new Object[0]), SEPARATOR1});
            sender.sendMessage(msg);
        });
    }

    /**
     * Assigned first in the static initializer, because the table key and every string seed are
     * XORed with it.
     */
    private static final long KEY_SEED;
    /**
     * Encrypted entries in which each char, 0-255, carries one ciphertext byte. An entry's slot
     * comes from lookupString's index formula.
     */
    private static final String[] STRINGS;
    /**
     * Same length as STRINGS and filled lazily. A null slot means that entry has not been
     * decrypted yet.
     */
    private static final String[] stringCache;

    /**
     * Raw map from thread id to an Object[3] of {Cipher, SecretKeyFactory, IvParameterSpec}, built
     * once per thread.
     */
    private static final Map threadCipherCache;

    private static RuntimeException unwrap3(RuntimeException w) {
        return w;
    }

    // Decodes modified UTF-8 bytes
    private static String decodeUtf8(byte[] bytes) {
        // Each char uses at least one byte, so bytes.length chars is enough room. Lead bytes below
        // 192 are copied as they are, 192-223 start a two-byte char, and 224 and up start a
        // three-byte char only if two more bytes remain. For example, C3 A9 gives (3<<6)|0x29 =
        // 0xE9.
        char[] result = new char[bytes.length];
        int i = 0;
        for (int rawc, j = 0, len = bytes.length; j < len; j++) {
            if ((rawc = (0xFF & bytes[j])) < 192)
                result[i++] = (char)rawc;
            else if (rawc < 224) {
                result[i] = (char)((rawc & 0x1F) << 6);
                result[i++] |= (char)(bytes[++j] & 0x3F);
            }
            else if (j < len - 2) {
                result[i] = (char)((rawc & 0x0F) << 12);
                result[i] |= (char)((bytes[++j] & 0x3F) << 6);
                result[i++] |= (char)(bytes[++j] & 0x3F);
            }
        }
        // Only the first i chars were filled, because multi-byte sequences yield fewer chars than
        // bytes.
        return new String(result, 0, i);
    }

    // Decrypts one table entry on first use and caches it; each thread keeps its own cipher
    private static String lookupString(int i, long k)
    {
        try {
            // The slot depends on both i and the low 15 bits of k. An index outside STRINGS raises
            // ArrayIndexOutOfBoundsException, which is rethrown below.
            int key = i ^ (int)(k&32767) ^ 24676;
            // The check is not locked, so two threads may decrypt the same entry. Both write the
            // same string.
            if (stringCache[key] == null) {
                Object[] cachedStringEncryption = null;
                try {
                    // A Cipher keeps state between init and doFinal, so each thread gets its own
                    // instance instead of sharing one.
                    Long threadID = Thread.currentThread().getId();
                    cachedStringEncryption = (Object[])threadCipherCache.get(threadID);
                    if (cachedStringEncryption == null) {
                        cachedStringEncryption = new Object[3];
                        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cachedStringEncryption[0] = c;
                        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
                        cachedStringEncryption[1] = skf;
                        IvParameterSpec vp = new IvParameterSpec(new byte[8]);
                        cachedStringEncryption[2] = vp;
                        threadCipherCache.put(threadID, cachedStringEncryption);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                byte[] secretKey = new byte[8];
                // The key bytes are k in big-endian order: byte kk is (k << 8*kk) >>> 56. For
                // example, k = 0x0102030405060708 gives bytes 01..08.
                secretKey[0] = (byte)(k >>> 56);
                for (int kk = 1; kk < 8; ++kk)
                    secretKey[kk] = (byte)(k << kk*8 >>> 56);
                DESKeySpec keySpec = new DESKeySpec(secretKey);
                SecretKey key2 = ((SecretKeyFactory)cachedStringEncryption[1]).generateSecret(keySpec);
                ((Cipher)cachedStringEncryption[0]).init(2, key2, (IvParameterSpec)cachedStringEncryption[2]);
                // ISO-8859-1 maps each char 0-255 to exactly one byte, which recovers the
                // ciphertext bytes stored in the string.
                byte[] decryptedBytes = STRINGS[key].getBytes("ISO-8859-1");
                stringCache[key] = decodeUtf8(((Cipher)cachedStringEncryption[0]).doFinal(decryptedBytes));
            }
            return stringCache[key];
        } catch (Throwable t) {
            // The original throwable propagates as it is, without a wrapper, even when it is
            // checked.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Reached on the first call through a call site. It decrypts the entry, then swaps the site's
     * target for a constant that drops the (int, long) arguments, so every later call through that
     * site returns this string without decrypting.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] arguments)
    {
        int i = ((Integer)arguments[0]).intValue();
        long k = ((Long)arguments[1]).longValue();
        String c = lookupString(i, k);
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, c), 0, new Class[] {int.class, long.class }));
        return c;
    }

    /**
     * The initial target collects the call's (int, long) into an Object[] and prepends lookup,
     * callSite and name, matching dispatchType. explicitCastArguments then adapts the Object
     * result back to the site's String type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
    {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle dispatcher = dispatchHandle();
            MethodHandle target = MethodHandles.insertArguments(dispatcher.asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, callSite, name });
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
        } catch (Exception e) {
            throw new RuntimeException("" + "" + name + "" + type.toString(), e);
        }
        return callSite;
    }

    /**
     * T is inferred as an unchecked type at call sites, so a checked throwable escapes without a
     * throws clause. The return type only lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable w) throws T {
        throw( T)w;
    }

    /**
     * Uses cell 0, so the first caller links the site and everyone else reuses it. A LinkageError
     * from linking is stored and rethrown by get() on every later call instead of retrying.
     */
    private static String resolveString0(int index, long seed) {
        Object link;
        CallSiteLinkage linkage;
        MethodHandle getter;
        linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                link = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                linkage = CallSiteLinkage.keep(0, link, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, (LinkageError) error);
            }
        }
        getter = (MethodHandle)((CallSite)linkage.get()).getTarget();
        try {
            // invokeExact needs the exact (int, long)String type, which index and seed match as
            // declared.
            return (String) getter.invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the static bootstrap method handle. A ReflectiveOperationException is turned
     * into a LinkageError by failure and cached, so a failed lookup is not retried.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle bootstrap;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                bootstrap = MethodHandles.lookup().findStatic(AsyncReportCommand.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, bootstrap, null);
                return (MethodHandle) linkage.get();
            } catch (ReflectiveOperationException e) {
                LinkageError e2 = CallSiteLinkage.failure(e);
                linkage = CallSiteLinkage.keep(1, null, e2);
                return (MethodHandle) linkage.get();
            } catch (LinkageError e2) {
                linkage = CallSiteLinkage.keep(1, null, e2);
                return (MethodHandle) linkage.get();
            }
        } else {
            return (MethodHandle) linkage.get();
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[] { int.class, long.class });
    }

    /**
     * Same pattern as resolveString0 with cell 2, used for the constructor's second string.
     */
    private static String resolveString1(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object link = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                linkage = CallSiteLinkage.keep(2, link, null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        MethodHandle target = ((CallSite) linkage.get()).getTarget();
        try {
            return (String) target.invokeExact(i, j);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 3, used for the constructor's third string.
     */
    private static String resolveString2(int i, long j) {
        CallSiteLinkage linkage;
        MethodHandle target;
        linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object link = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                linkage = CallSiteLinkage.keep(3, link, null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        target = ((CallSite) linkage.get()).getTarget();
        try {
            return (String) target.invokeExact(i, j);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 4, used for the refusal message in execute.
     */
    private static String resolveString3(int i, long j) {
        CallSiteLinkage linkage =  CallSiteLinkage.cells.get(4);
        if (linkage == null ) {
            try {
                Object link = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                linkage = CallSiteLinkage.keep(4, link, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        MethodHandle target = ((CallSite)linkage.get()).getTarget();
        try {
            return (String) target.invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 5 caches the handle the call sites dispatch to. Its type must match dispatchType, which
     * bootstrap relies on when it collects the arguments.
     */
    private static MethodHandle dispatchHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(AsyncReportCommand.class, "", dispatchType());
                linkage = CallSiteLinkage.keep(5, bootstrap, (LinkageError) null);
                return (MethodHandle) linkage.get();
            } catch (ReflectiveOperationException cause) {
                LinkageError error = CallSiteLinkage.failure(cause);
                linkage = CallSiteLinkage.keep(5, null, error);
                return (MethodHandle) linkage.get();
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, (Object) null, error);
                return (MethodHandle) linkage.get();
            }
        } else {
            return (MethodHandle) linkage.get();
        }
    }

    private static MethodType dispatchType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    static {
        // Any failure here is rethrown as it is, so the class fails to initialize and later use
        // raises NoClassDefFoundError.
        try {
            KEY_SEED= 77190597696613L;

            // Initial capacity only; the map grows with the number of threads that do lookups.
            threadCipherCache = new HashMap(13);
            long key = KEY_SEED ^ 0x6e013e9ec7edL;

            final Cipher c;
            Cipher cipher = c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] secretKey = new byte[8];
            secretKey[0] = (byte)(key >>> 56);
            for(int kk=1;kk < 8;++kk) secretKey[kk] = (byte)(key << kk*8 >>> 56);
            DESKeySpec keySpec = new DESKeySpec(secretKey);
            SecretKey key2 = skf.generateSecret(keySpec);
            IvParameterSpec vp = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key2, vp);
            String[] decodedStrings = new String[4];
            int index = 0;
            String strings = "";
            int mod = strings.length();
            // The first chunk's length is fixed here. After each chunk, one char in the packed
            // string gives the next chunk's length.
            char chunkLength = (char)40;
            // Starts at -1 because the loop increments offset before reading, which is how it
            // steps over each length char.
            int offset = -1;
            // Decrypts two packed tables; each chunk is followed by the length of the next one
            outer:
            for (;;)
            {
                offset++;
                String chunk = strings.substring(offset, offset + chunkLength);
                int pass = -1;
                for (;;)
                {
                    // Interned, so equal decoded strings share one instance.
                    String decoded = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (pass)
                    {
                        // The second table uses pass 0: each chunk is stored and then the loop
                        // continues inside, until its data ends and the tables are published.
                        case 0:
                            decodedStrings[(index++)] = decoded;
                            if ((offset += chunkLength) < mod)
                            {
                                chunkLength = strings.charAt(offset);
                                break;
                            }
                            // STRINGS and stringCache are published only after both tables are
                            // fully decoded into one array with a running index.
                            STRINGS = decodedStrings;
                            stringCache = new String[4];
                            break outer;
                        // The first table takes this branch. When its data ends, the loop switches
                        // to the second table with a 24-char first chunk and offset -1.
                        default:
                            decodedStrings[(index++)] = decoded;
                            if ((offset += chunkLength) < mod)
                            {
                                chunkLength = strings.charAt(offset);
                                continue outer;
                            }
                            strings = "";
                            mod = strings.length();
                            chunkLength = (char)24;
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = strings.substring(offset, offset + chunkLength);
                    pass = 0;
                }
            }
        } catch (Throwable t) { throw rethrowUnchecked(t); }
    }

    /**
     * Caches one linkage result per slot, either a value or a LinkageError, shared by all threads.
     */
    @SuppressWarnings("unused")
    private static final class CallSiteLinkage {
        /**
         * Slots 0, 2, 3 and 4 hold call sites, slot 1 the bootstrap handle and slot 5 the dispatch
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // Bootstrap methods are like static initializers: whatever reaches a call site first wins.
            cells.compareAndSet(index, (CallSiteLinkage)null, new CallSiteLinkage(value, error));
            // Returns the stored cell, not the new one, so a caller that lost the race uses the
            // winner's result.
            return cells.get(index);
        }

        @SuppressWarnings("unchecked")
        <V> V get() {
            LinkageError error = this.error;
            // A stored failure is thrown again on each access.
            if (error != null) throw error;
            return (V)this.value;
        }

        /**
         * Rejects a result that is not a CallSite or whose target type differs from arguments[2],
         * the requested type. Errors pass through, and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> type = (Class<?>)arguments[2];
                Object result = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity(type).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Keeps a LinkageError cause as it is. Otherwise it maps the reflective exception to the
         * matching error type, defaulting to IncompatibleClassChangeError, and attaches the cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
