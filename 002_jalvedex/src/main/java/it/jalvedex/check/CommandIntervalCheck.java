/*
 * Rate-limits player commands. Each command event enters performCheck, which XORs the incoming
 * long with a constant and hands off to checkCommand. There, an IntervalCounter built in
 * loadOptions is incremented, and once it reports an excess a punishment is requested with the
 * command text as the flag detail. Every long passed between methods is a key, XORed with fixed
 * constants at each hop, so derived values depend on the exact call chain. Text constants come
 * from DES-decrypted strings cached per index and reached through lazily linked method handles
 * kept in a shared atomic array. loadOptions must run before the first check, since counter is
 * only assigned there.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.IntervalCounter;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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
 * Flags commands sent too fast.
 */
public class CommandIntervalCheck extends BaseCheck<PlayerCommandPreprocessEvent> {

    /**
     * Assigned only by loadOptions; checkCommand dereferences it without a null check.
     */
    private IntervalCounter counter;

    public CommandIntervalCheck(ProtocolPlayer player, CheckOptions options) {
        // The key passed to BaseCheck is the static key XORed with two constants, so it is the
        // same for every instance.
        super(player, options, key ^ 0x3abb7f5f97b7L ^ 0xc118e0268ffL);
    }

    @Override
    public void loadOptions(long seed) {
        // the first two counter parameters are packed into the halves of the derived key
        long packed = seed ^ 0x4344a7d50bcfL;
        // The upper 32 bits of packed become the first counter argument.
        int highBits = (int) (packed >>> 32);
        // Shifting left and then unsigned right by 32 clears the upper half; for packed
        // 0x0000000500000003 this gives highBits 5 and lowBits 3.
        int lowBits = (int) (packed << 32 >>> 32);
        long pathKey = seed ^ 0x62caf2832f51L;
        FileConfiguration config = this.getConfig(new Object[0]);
        // Both the index and the decryption key are derived from the seed, so the seed must be the
        // value the calling chain produces for the right text to come out.
        String path = decryptStringSite(10134, 0x43777188d3b73badL ^ seed);
        // The third counter argument is an integer read from the plugin configuration, under the
        // path built from pathKey and the decrypted name.
        this.counter = new IntervalCounter(highBits, lowBits, config.getInt(this.buildPath(new Object[] {pathKey, path})));
    }

    /**
     * Arguments arrive boxed in order: player, key, event; the player is cast but not used further
     * here.
     */
    protected CheckResult checkCommand(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        // Undoes the XOR applied by performCheck and mixes in the static key.
        long checkKey = ((Long) args[1]).longValue() ^ key;
        PlayerCommandPreprocessEvent event = (PlayerCommandPreprocessEvent) args[2];
        long counterKey = checkKey ^ 0x49a02070e692L;
        long punishKey = checkKey ^ 0x1ecc6e93d1abL;
        // When the shared state is non-null, every command is denied without reaching the punish
        // step, but the counter is still incremented first.
        int[] currentState = getState();
        try {
            // The result is treated as "limit exceeded": false allows the command, true leads to
            // punishment.
            boolean exceeded = counter.increment(counterKey);
            if (currentState != null) {
                return CheckResult.DENY;
            }
            if (!exceeded) {
                return CheckResult.ALLOW;
            }
        } catch (CheckException2 e) {
            // unwrap returns its argument, so the same exception is rethrown.
            throw unwrap(e);
        }
        try {
            // Reports one flag detail that pairs a decrypted label with the raw command text taken
            // from the event.
            this.checkPunish(new Object[] {punishKey, event, new FlagInfo[] {FlagInfo.of(messageString(29969, 0x18487930eb96f7d0L ^ checkKey), event.getMessage())}});
        } catch (CheckException2 e) {
            throw unwrap(e);
        }
        return CheckResult.DENY;
    }

    @Override
    protected CheckResult performCheck(Object[] args) {
        // Recasts the three arguments and XORs the key with a constant before delegating;
        // checkCommand then XORs it again with the static key.
        return this.checkCommand(new Object[] { ((ProtocolPlayer) args[0]),((Long) args[1]).longValue() ^ 0xd977d21b151L ,((PlayerCommandPreprocessEvent) args[2]) });
    }

    /**
     * Base value that every derived key is XORed against; assigned once in the static block.
     */
    private static final long key;
    /**
     * Shared by all instances; a non-null value makes checkCommand deny every command.
     */
    private static int[] state;
    /**
     * Holds the output of the static block's decryption pass, which decryptString decrypts a
     * second time with a per-call key.
     */
    private static final String[] encryptedStrings;
    /**
     * Plaintext cache, filled lazily at the same index as encryptedStrings.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to that thread's cipher, key factory and IV, so each thread reuses its own
     * Cipher.
     */
    private static final Map cipherCache;

    public static void setState(int[] state) {
        CommandIntervalCheck.state = state;
    }

    public static int[] getState() {
        return CommandIntervalCheck.state;
    }

    static {
        try {
                key = 124923527924477L;
                cipherCache = new HashMap(13);
                long keyl = key ^ 0x1bf3eb4208fL;
                // Starts with no state, so commands are not denied by default.
                setState(null);

                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
                byte key[] = new byte[8];
                key[0] = (byte) (keyl >>> 56);
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i, most
                // significant first; 0x0102030405060708 yields bytes 1 through 8.
                for (int i = 1; i < 8; i++) key[i] = (byte) (keyl << (i * 8) >>> 56);
                cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

                String strings[] = new String[2];
                int i = 0;
                String tmp = "";
                int ml = "".length();

                // Chunks are read in sequence: the first is 16 chars long, and each later length
                // is the char right after the previous chunk, which idx++ then skips.
                char cbuf = '\u0010';
                int idx = -1;
                while (true) {
                    idx++;
                    // ISO-8859-1 maps each char below 256 to one byte, so the chunk chars are the
                    // cipher bytes; intern makes equal results share one instance.
                    strings[i++] = decodeModifiedUtf8(cipher.doFinal(tmp.substring(idx, idx + cbuf).getBytes("ISO-8859-1"))).intern();
                    if ((idx += cbuf) >= ml) {
                        break;
                    }
                    cbuf = tmp.charAt(idx);
                }
                encryptedStrings = strings;
                decryptedStrings = new String[2];
            }catch(Throwable t) {throw sneakyThrow(t);}
    }

    /**
     * Returns its argument unchanged.
     */
    private static CheckException2 unwrap(CheckException2 e) {return e;}

    /**
     * Bytes below 0xC0 become one char, bytes below 0xE0 combine 5 and 6 bits with the next byte,
     * and higher bytes combine 4+6+6 bits over three; for C3 A9, (3<<6)|0x29 gives U+00E9.
     */
    private static String decodeModifiedUtf8(byte b[]) {
        char c[] = new char[b.length];
        int len = 0;
        for (int i = 0, ml = b.length; i < ml; i++) {
            int c1 = b[i] & 0xFF;
            if (c1 < '\300') c[len++] = (char) c1;
            else if (c1 < '\340') c[len++] = (char) ((c1 & 0x1F) << 6 | b[++i] & 0x3F);
            else if (i < b.length - 2) {
              i++;
              c[len++] = (char) ((c1 & 15) << 12 | ((b[i] & 63) << 6) | (b[++i] & 63));
            }
        }
        // len can be shorter than the byte count when multi-byte sequences were joined.
        return new String(c, 0, len);
    }

    private static String decryptString(int keyIndex, long keyLong) {
        try {
            // Callers pass an encoded index; the real slot is the passed value XORed with the low
            // 15 bits of keyLong and 0x7332.
            keyIndex ^= ((int) (keyLong & 32767)) ^ 0x7332;
            // Each slot is decrypted at most once per successful fill; later calls return the
            // cached plaintext.
            if (decryptedStrings[keyIndex] == null) {
                Object[] data;
                try {
                    Long threadID = Thread.currentThread().getId();
                    data = (Object[]) cipherCache.get(threadID);
                    if (data == null) {
                        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
                        data = new Object[] {cipher, skf, new IvParameterSpec(new byte[8])};
                        cipherCache.put(threadID, data);
                    }
                } catch (Exception e) {
                    // Cipher setup failures are wrapped with an empty message.
                    throw new RuntimeException("", e);
                }
                byte key[] = new byte[8];
                key[0] = (byte) (keyLong >>> 56);
                for (int i = 1; i < 8; i++) key[i] = (byte) (keyLong << (i * 8) >>> 56);
                DESKeySpec keySpec = new DESKeySpec(key);
                SecretKey sk = ((SecretKeyFactory) data[1]).generateSecret(keySpec);
                ((Cipher) data[0]).init(Cipher.DECRYPT_MODE, sk, (IvParameterSpec) data[2]);
                decryptedStrings[keyIndex] = decodeModifiedUtf8(((Cipher) data[0]).doFinal(encryptedStrings[keyIndex].getBytes("ISO-8859-1")));
            }
            return decryptedStrings[keyIndex];
        } catch (Throwable e) {throw sneakyThrow(e);}
    }

    /**
     * First call through a site decrypts, then retargets the site to a constant handle that
     * ignores the int and long, so later calls skip decryption.
     */
    private static Object bootstrapConstant(Lookup lookup, MutableCallSite callSite, String name, Object[] data) {
        String value = decryptString(((Integer) data[0]).intValue(), ((Long) data[1]).longValue());
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    private static CallSite bootstrapCallSite(Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // The initial target collects the site's arguments into an Object[] and prepends
            // lookup, call site and name for constantBootstrap.
            MethodHandle targetHandle = MethodHandles.insertArguments(constantBootstrap().asCollector(Object[].class, type.parameterCount()), 0, new Object[] {lookup, callSite, name});
            // explicitCastArguments adapts the Object result to the site's declared type.
            callSite.setTarget(MethodHandles.explicitCastArguments(targetHandle, type));
        } catch (Exception e) {
            throw new RuntimeException(" : " + name + " : " + type.toString(), e);
        }
        return callSite;
    }

    /**
     * Rethrows any throwable without declaring it, by casting to an inferred type parameter.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {throw (T) e;}

    private static String decryptStringSite(int keyIndex, long keyLong) {
        // Cell 0 holds the linked call site for this method; it is linked once and reused.
        CallSiteLinker r = (CallSiteLinker) CallSiteLinker.cells.get(0);
        if (r == null) {
            try {
                r = CallSiteLinker.keep(0, CallSiteLinker.site(callSiteBootstrap(), new Object[] {MethodHandles.lookup(), "", decryptStringType()}), null);
            } catch (LinkageError le) {
                // A linkage failure is stored, so every later call rethrows the same error from
                // get.
                r = CallSiteLinker.keep(0, null, le);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which the primitive arguments and the
            // String cast supply.
            return (String) ((CallSite) r.get()).getTarget().invokeExact(keyIndex, keyLong);
        } catch (Throwable t) {throw CallSiteLinker.pass(t);}
    }

    private static MethodHandle callSiteBootstrap() {
        // Cell 1 memoizes the handle to the call-site bootstrap method.
        CallSiteLinker r = (CallSiteLinker) CallSiteLinker.cells.get(1);
        if (r == null) {
            try {
                r = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CommandIntervalCheck.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                r = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError le) {
                r = CallSiteLinker.keep(1, null, le);
            }
        }
        return (MethodHandle) r.get();
    }

    private static MethodType callSiteBootstrapType() {return MethodType.methodType(CallSite.class, new Class[] {Lookup.class, String.class, MethodType.class});}

    private static MethodType decryptStringType() {return MethodType.methodType(String.class, new Class[] {int.class, long.class});}

    /**
     * Works like decryptStringSite but links its own site in cell 2, so the two sites cache their
     * constants separately.
     */
    private static String messageString(int keyIndex, long keyLong) {
        CallSiteLinker r = (CallSiteLinker) CallSiteLinker.cells.get(2);
        if (r == null) {
            try {
                r = CallSiteLinker.keep(2, CallSiteLinker.site(callSiteBootstrap(), new Object[] {MethodHandles.lookup(), "", decryptStringType()}), null);
            } catch (LinkageError le) {
                r = CallSiteLinker.keep(2, null, le);
            }
        }
        try {
            return (String) ((CallSite) r.get()).getTarget().invokeExact(keyIndex, keyLong);
        } catch (Throwable t) {throw CallSiteLinker.pass(t);}
    }

    private static MethodHandle constantBootstrap() {
        // Cell 3 memoizes the handle to the constant bootstrap used by every call-site target.
        CallSiteLinker r = (CallSiteLinker) CallSiteLinker.cells.get(3);
        if (r == null) {
            try {
                r = CallSiteLinker.keep(3, MethodHandles.lookup().findStatic(CommandIntervalCheck.class, "", constantBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                r = CallSiteLinker.keep(3, null, CallSiteLinker.failure(e));
            } catch (LinkageError le) {
                r = CallSiteLinker.keep(3, null, le);
            }
        }
        return (MethodHandle) r.get();
    }

    private static MethodType constantBootstrapType() {
        return MethodType.methodType(Object.class, new Class[] {Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    /**
     * Memoized outcome of one linking step, either a value or a LinkageError, published in one of
     * four shared slots.
     */
    private final static class CallSiteLinker {
        static final AtomicReferenceArray cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray(4);
        }

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object value, LinkageError error) {
            // compareAndSet lets the first writer win; a racing thread gets back whatever the slot
            // already holds.
            cells.compareAndSet(i, null, new CallSiteLinker(value, error));
            return (CallSiteLinker) cells.get(i);
        }

        Object get() {
            // A stored failure is thrown again on every access.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... bm) {
            Object callSite;
            try {
                callSite = bootstrap.invokeWithArguments(bm);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // The linked target must have exactly the MethodType passed as bm[2].
                if (!((CallSite) callSite).getTarget().type().equals(bm[2])) throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return callSite;
        }

        static Object constant(MethodHandle bootstrap, Object... bm) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) throw new BootstrapMethodError();
                // The bootstrap result is passed through an identity handle for the class in
                // bm[2], which casts it to that type.
                return MethodHandles.identity((Class) bm[2]).invoke(bootstrap.invokeWithArguments(bm));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError le;
            // A cause that is already a LinkageError is reused as is.
            if (e.getCause() instanceof LinkageError) {
                le = (LinkageError) e.getCause();
            } else {
                le = new IncompatibleClassChangeError(e.getMessage());
                // Later checks override the default IncompatibleClassChangeError with the error
                // matching the exception kind.
                if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
                le.initCause(e.getCause() != null ? e.getCause() : e);
            }
            return le;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, for use from this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {throw (T) t;}
    }
}
