/*
 * Rate-limits the commands a player sends. loadOptions reads a limit from the configuration and
 * builds an IntervalCounter. Each PlayerCommandPreprocessEvent then goes through performCheck into
 * checkCommand, which bumps the counter and returns DENY with a flag, or ALLOW. The configuration
 * key and the flag category are stored as DES-encrypted text and decrypted by decryptString,
 * reached through call sites that decryptFirst and decryptSecond link lazily. Keys and table
 * indexes come from XORing longs with baseKey and fixed constants, so the constants in the callers
 * must stay paired with the tables filled in the static initializer.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.IntervalCounter;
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

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Counts the commands a player sends within an interval and flags the player
 * when the configured limit is exceeded.
 */
public class CommandCheck extends AbstractCheck<PlayerCommandPreprocessEvent> {
    /**
     * Null until loadOptions runs; checkCommand dereferences it, so loadOptions must be called
     * before the first check.
     */
    private IntervalCounter counter;
    /**
     * Static and shared by every instance; while it is non-null, checkCommand denies every
     * command.
     */
    private static String name;
    /**
     * Mixed by XOR into every derived seed, module id and decryption key in this class.
     */
    private static final long baseKey;
    /**
     * Encrypted entries filled once by the static initializer and indexed by decryptString.
     */
    private static final String[] cipherTexts;
    /**
     * Same size as cipherTexts; an entry stays null until its first decryption and is reused after
     * that.
     */
    private static final String[] plainCache;
    /**
     * Maps a thread id to a three-slot array (Cipher, SecretKeyFactory, IV), so each thread reuses
     * its own cipher objects.
     */
    private static final Map threadCiphers;

    static {
        try {
            baseKey = 51231867540708L;
            threadCiphers = new HashMap(13);
            final long seed = baseKey ^ 0x1a6e9f2f599dL;
            setTag(null);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Byte i of the key is the i-th most significant byte of the seed: shifting left by
            // i*8 and then unsigned right by 56 isolates it, so 0x0102030405060708 gives 01, 02,
            // ..., 08.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The packed data holds length-prefixed encrypted chunks, each decoded once.
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int length = "".length();
            // The first chunk is 16 characters long. After each chunk, the character at the new
            // position gives the next chunk's length, and the position++ at the top of the loop
            // steps past that length character.
            char chunkLength = '\u0010';
            int position = -1;
            while (true) {
                position++;
                // ISO-8859-1 maps each char 0-255 to one byte, so the text round-trips to the raw
                // ciphertext bytes.
                String plain = decodeUtf8(cipher.doFinal(packed.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
                decoded[count++] = plain;
                if ((position += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(position);
            }
            cipherTexts = decoded;
            plainCache = new String[2];
        } catch (Throwable t) {
            // Lets checked exceptions from the crypto APIs escape unwrapped; the throw keyword
            // only satisfies the compiler, because rethrow never returns.
            throw rethrow(t);
        }
    }

    /**
     * Creates a new CommandCheck instance.
     *
     * @param player the player being monitored
     * @param options the check options
     */
    public CommandCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public void loadOptions() {
        // moduleId works out to baseKey XOR both constants, and configType serves as the
        // decryption key for the config path.
        final long seed = baseKey ^ 0x5bdd35bc341cL;
        final long moduleId = seed ^ 0x12b60861d41cL;
        final long configType = 0x68517ca208ff744eL ^ seed;

        FileConfiguration config = getConfig(new Object[0]);
        // The index 30148 is combined in decryptString with the low 15 bits of configType and
        // 8563, which picks the table slot.
        String configKey = decryptFirst(30148, configType);
        String fullKey = buildPath(new Object[]{moduleId, configKey});

        // Bukkit returns 0 when the path is absent.
        int maxPerSecond = config.getInt(fullKey);
        // Replacing the counter on every reload discards any count already collected.
        counter = new IntervalCounter(maxPerSecond);
    }

    protected CheckResult checkCommand(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long moduleId = (Long) args[1];
        PlayerCommandPreprocessEvent event = (PlayerCommandPreprocessEvent) args[2];
        // The value arrives already XORed by performCheck; XORing with baseKey again yields the
        // value the constants below are paired with.
        moduleId = baseKey ^ moduleId;

        final long cfgKey = moduleId ^ 0x43432f7b44c1L;

        // The increment comes before the tag test, so commands denied by the tag still count
        // toward the limit.
        boolean tooManyCommands = counter.increment();

        if (getTag() != null) {
            return CheckResult.DENY;
        }

        if (tooManyCommands) {
            // Goes through the second call site, so this string is cached apart from the config
            // key.
            String categoryName = decryptSecond(13389, 0x186b6ab31d2b341bL ^ moduleId);
            // The full command text is attached to the flag as metadata.
            String metadata = event.getMessage();

            FlagInfo[] flagArgs = { FlagInfo.of(categoryName, metadata) };
            // The derived cfgKey, the event and the flag info are passed as one argument array.
            handleViolation(new Object[]{cfgKey, event, flagArgs});
            return CheckResult.DENY;
        }

        return CheckResult.ALLOW;
    }

    @Override
    protected CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long moduleId = (Long) args[1];
        Object raw = args[2];
        // Offsets the incoming id before checkCommand XORs it with baseKey.
        long checkKey = moduleId ^ 0x2f54533411a7L;
        PlayerCommandPreprocessEvent event = (PlayerCommandPreprocessEvent) raw;
        return checkCommand(new Object[]{player, checkKey, event});
    }

    /**
     * Static, so setting a tag affects every instance at once.
     */
    public static void setTag(String tag) {
        name = tag;
    }
    public static String getTag() {
        return name;
    }

    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }
    // Decodes modified UTF-8 bytes into a string.
    private static String decodeUtf8(byte[] stringBytes) {
        // The output needs at most one char per input byte, so a length-sized buffer always
        // suffices and is trimmed at the end.
        int length = stringBytes.length, outposition = 0;
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            int charValue = 0xFF & stringBytes[i];
            // Values below 192 (ASCII and stray continuation bytes) are copied as single chars.
            if (charValue < 192) {
                out[outposition++] = (char) charValue;
            } else if (charValue < 224) {
                // Two-byte form: 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
                charValue = ((charValue & 0x1F) << 6) | (stringBytes[++i] & 0x3F);
                out[outposition++] = (char) charValue;
            } else if (i < length - 2) {
                charValue = ((charValue & 0x0F) << 12) |
                        ((stringBytes[++i] & 0x3F) << 6);
                charValue |= (stringBytes[++i] & 0x3F);
                out[outposition++] = (char) charValue;
            }
        }
        return new String(out, 0, outposition);
    }
    // Decrypts an obfuscated string constant once and caches the result.
    private static String decryptString(int index, long desKey) {
        try {
            // The key's low 15 bits and 8563 are XORed into the index, so each caller's index and
            // key must match for the result to land in 0..1.
            index = index ^ ((int) (desKey & 32767)) ^ 8563;
            if (plainCache[index] == null) {
                Object[] entry;
                try {
                    // Keyed by thread id so concurrent callers don't share one Cipher instance.
                    Long tid = Long.valueOf(Thread.currentThread().getId());
                    entry = (Object[]) threadCiphers.get(tid);
                    if (entry == null) {
                        entry = new Object[3];
                        entry[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        entry[1] = SecretKeyFactory.getInstance("DES");
                        entry[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(tid, entry);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                // Same big-endian key layout as the static initializer.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (desKey >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (desKey << (i * 8) >>> 56);
                }
                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                SecretKey desS = ((SecretKeyFactory) entry[1]).generateSecret(desKeySpec);

                ((Cipher) entry[0]).init(2, desS, (IvParameterSpec) entry[2]);
                byte[] stringBytes = cipherTexts[index].getBytes("ISO-8859-1");
                // Two threads can both miss and decrypt the same entry; both store the same text.
                plainCache[index] = decodeUtf8(((Cipher) entry[0]).doFinal(stringBytes));
            }
            return plainCache[index];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * Runs on a call site's first invocation: it decrypts the string, then retargets the site so
     * later calls skip decryption.
     */
    private static Object bootstrapString(MethodHandles.Lookup l, MutableCallSite callSite, String methodName, Object[] args) {
        final int methodIndex = (Integer) args[0];
        final long classRef = (Long) args[1];
        final String decryptedMethodName = CommandCheck.decryptString(methodIndex, classRef);
        // The constant handle drops the (int, long) arguments to keep the site's type. From then
        // on, the site returns this string whatever arguments it gets, so each site serves one
        // string.
        final MethodHandle returnHandle = MethodHandles.dropArguments(MethodHandles.constant(String.class, decryptedMethodName), 0, new Class[]{Integer.TYPE, Long.TYPE});
        callSite.setTarget(returnHandle);
        return decryptedMethodName;
    }

    // Links a call site whose first call decrypts the string and then binds it as a constant.
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // Binds lookup, call site and name to bootstrapString, gathers the site's own
            // arguments into an Object[], and casts back to the site type.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(CommandCheck.bootstrapStringHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, methodName), type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + methodName + " : " + type.toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call, which lets a checked throwable propagate
     * without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the lookup result or its failure; once a failure is stored, later calls
        // rethrow that same LinkageError.
        CallSiteLinker ptr = CallSiteLinker.cells.get(1);
        if (ptr == null) {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(CommandCheck.class, "", CommandCheck.bootstrapType());
                ptr = CallSiteLinker.keep(1, target, null);
            }
            catch (ReflectiveOperationException ex) {
                ptr = CallSiteLinker.keep(1, null, CallSiteLinker.failureFor(ex));
            }
            catch (LinkageError linkageError) {
                ptr = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)ptr.get();
    }

    private static MethodHandle bootstrapStringHandle() {
        // Same caching scheme in cell 3, for the bootstrapString handle.
        CallSiteLinker ptr = CallSiteLinker.cells.get(3);
        if (ptr == null) {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(CommandCheck.class, "", CommandCheck.bootstrapStringType());
                ptr = CallSiteLinker.keep(3, target, null);
            }
            catch (ReflectiveOperationException ex) {
                ptr = CallSiteLinker.keep(3, null, CallSiteLinker.failureFor(ex));
            }
            catch (LinkageError linkageError) {
                ptr = CallSiteLinker.keep(3, null, linkageError);
            }
        }
        return (MethodHandle)ptr.get();
    }

    /**
     * Must match bootstrapString's parameter list exactly, or findStatic fails.
     */
    private static MethodType bootstrapStringType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    /**
     * The type that decryptFirst and decryptSecond pass to invokeExact.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }
    /**
     * Cell 0 holds this site. invokeExact needs the exact (int, long) to String shape, so the
     * arguments must not be widened or boxed.
     */
    private static String decryptFirst(int methodIndex, long classRef) {
        CallSiteLinker ll = CallSiteLinker.cells.get(0);
        if (ll == null) {
            try {
                ll = CallSiteLinker.keep(0, CallSiteLinker.site(CommandCheck.bootstrapHandle(),MethodHandles.lookup(), "", CommandCheck.decryptType()), null);
            } catch (LinkageError err) {
                ll = CallSiteLinker.keep(0, null, err);
            }
        }
        try {
            return (String) ((CallSite) ll.get()).getTarget().invokeExact(methodIndex, classRef);
        } catch (Throwable tt) {
            throw CallSiteLinker.passUnchecked(tt);
        }
    }
    private static String decryptSecond(int methodIndex, long classRef) {
        // Uses its own cell 2, so its constant is separate from decryptFirst's.
        CallSiteLinker ll = CallSiteLinker.cells.get(2);
        if (ll == null) {
            try {
                ll = CallSiteLinker.keep(2, CallSiteLinker.site(CommandCheck.bootstrapHandle(),MethodHandles.lookup(), "", CommandCheck.decryptType()), null);
            } catch (LinkageError err) {
                ll = CallSiteLinker.keep(2, null,err);
            }
        }
        try {
            return (String) ((CallSite) ll.get()).getTarget().invokeExact(methodIndex, classRef);
        } catch (Throwable tt) {
            throw CallSiteLinker.passUnchecked(tt);
        }
    }
    private static final class CallSiteLinker {
        /**
         * Holds four cells: 0 and 2 for call sites, 1 and 3 for bootstrap handles.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError err) {
            this.value = value;
            this.error = err;
        }
        static CallSiteLinker keep(int cell, Object value, LinkageError err) {
            // compareAndSet makes the first writer win, and every caller gets the stored winner
            // back, so racing threads share one value.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, err));
            return cells.get(cell);
        }
        Object get() {
            // A stored failure is thrown again on every access rather than retried.
            if (this.error != null) throw this.error;
            return this.value;
        }
        static Object site(MethodHandle mh, Object... args) {
            try {
                // Calls the bootstrap with (lookup, name, type) and accepts the result only if it
                // is a CallSite whose target has the requested type.
                Object result = mh.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    CallSite cs = (CallSite) result;
                    if (cs.getTarget().type().equals(args[2])) {
                        return result;
                    }
                } else {
                    throw new ClassCastException();
                }
                throw new WrongMethodTypeException();
            } catch (Error err) { throw err; } catch (Throwable tt) { throw new BootstrapMethodError(tt); }
        }
        static Object constant(MethodHandle mh, Object... args) {
            try {
                // Requires a Lookup as first parameter; args[2] is the class that identity uses to
                // cast the result.
                if (mh.type().parameterCount() >= 2) {
                    if (mh.type().parameterType(0) == MethodHandles.Lookup.class) {
                        Object value = mh.invokeWithArguments(args);
                        return MethodHandles.identity((Class) args[2]).invoke(value);
                    }
                    throw new BootstrapMethodError();
                }
                throw new BootstrapMethodError();
            } catch (Error err) { throw err; } catch (Throwable tt) { throw new BootstrapMethodError(tt); }
        }
        static LinkageError failureFor(ReflectiveOperationException ex) {
            // Maps each reflective exception to its matching LinkageError, keeping the original
            // cause.
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) err = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) err = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) err = new NoSuchFieldError(ex.getMessage());
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }
        /**
         * Same unchecked rethrow as the outer class's rethrow.
         */
        static <T extends Throwable> RuntimeException passUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }
}
