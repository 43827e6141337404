/*
 * Blocks player commands whose text starts, ignoring case, with any configured prefix: the event
 * is cancelled and a violation is reported with the command text. performCheck reorders its
 * arguments, derives a long and hands them to checkCommand, and loadOptions must fill the prefix
 * list first. Strings such as the config key and flag name come from a DES-decrypted table, cached
 * per index and reached through call sites that are linked lazily and stored once in Linkage's
 * atomic array. The static bypassed flag is set true at class init and shared by every instance;
 * it gates checkCommand's loop and can be flipped at its end.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang.StringUtils;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Checks if a player executes a blocked command
 */
public class BlockedCommandCheck extends AbstractCheck<PlayerCommandPreprocessEvent> {

    /**
     * Filled by loadOptions. checkCommand tolerates a null list only while bypassed is true.
     */
    private List<String> blockedCommands;
    /**
     * Static, so one value is shared by every instance of the check. isEnabled2 reports its
     * negation.
     */
    private static boolean bypassed;
    private static final long keySeed = 96432216861553L;
    /**
     * Built by the static initializer from length-prefixed chunks; decryptString then decrypts
     * each entry again with a key taken from its own seed.
     */
    private static final String[] encryptedStrings;
    /**
     * Per-index cache of decryptString results, sized like the table, so each entry is decrypted
     * at most once.
     */
    private static final String[] decryptedCache;
    /**
     * Maps a thread id to an Object[3] of Cipher, SecretKeyFactory and IvParameterSpec, so each
     * thread reuses its own Cipher instead of sharing one.
     */
    private static final Map cipherCache;

    static {
        try {
            cipherCache = new HashMap(13);
            long seed = keySeed ^ 0x71847fb9ad43L;
            setBypassed(true);
            Cipher decryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The key bytes are the long in big-endian order: byte i is taken from bits 63-8i down
            // to 56-8i, so 0x0102030405060708 yields bytes 01 through 08.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((seed << (i * 8)) >>> 56);
            }
            decryptor.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            String[] decrypted = new String[2];
            int count = 0;
            String encrypted = "";
            int length = encrypted.length();
            // each chunk is preceded by its length, the first one is 16 chars long
            char chunkLength = '\u0010';
            // Offset starts at -1 because each pass increments it first. A 16-char chunk is read
            // at 0..15, the next length char sits at 16, and the next chunk starts at 17.
            int offset = -1;
            while (true) {
                offset++;
                // ISO-8859-1 maps each char 0..255 to exactly one byte, so the chunk's chars
                // become the ciphertext bytes unchanged.
                String value = decodeBytes(decryptor.doFinal(
                        encrypted.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                decrypted[count++] = value;
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = encrypted.charAt(offset);
            }
            encryptedStrings = decrypted;
            decryptedCache = new String[2];
        } catch (Throwable t) {
            // Rethrows any failure unchecked, so the initializer need not declare checked
            // exceptions; the class then fails to initialize.
            throw sneakyThrow(t);
        }
    }

    public BlockedCommandCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public void loadOptions() {
        long seed = keySeed ^ 0x22f10cffcb89L;
        long c = seed ^ 0x12b60861d41cL;
        boolean enabled = isEnabled2();
        FileConfiguration config = getConfig(new Object[0]);
        // Resolves the config key through call site 0, decrypting it on first use and returning
        // the cached constant afterwards.
        String key = siteString0(18107, 0x21c9e2b739d3ebceL ^ seed);
        blockedCommands = config.getStringList(buildPath(new Object[]{c, key}));
        // Runs only when the shared bypassed flag is false, as read at the start of this method.
        if (enabled) {
            PacketWrapper.JJ(new String[2]);
        }
    }

    /**
     * Expects args as player, event and a Long; the Long is XORed with keySeed before use.
     */
    protected CheckResult checkCommand(Object[] args) {
        ProtocolPlayer pe = (ProtocolPlayer) args[0];
        PlayerCommandPreprocessEvent e = (PlayerCommandPreprocessEvent) args[1];
        long seed = (Long) args[2];
        seed ^= keySeed;
        long c = seed ^ 0x429c54168190L;
        final String commandString = e.getMessage();
        boolean bypassed = isBypassed();
        if (commandString == null) {
            return CheckResult.ALLOW;
        }
        if (bypassed && blockedCommands == null) {
            return CheckResult.ALLOW;
        }
        for (final Iterator iterator = blockedCommands.iterator(); iterator.hasNext(); ) {
            final String blockedCommand = ((Iterator<String>) iterator).next();
            // A negative seed denies on the first prefix, before any matching; with an empty list
            // this is never reached.
            if (seed < 0L) {
                return CheckResult.DENY;
            }
            // Prefix match: a blocked "/op" matches "/OP me" and also "/options".
            boolean matches = StringUtils.startsWithIgnoreCase(commandString, blockedCommand);
            // While bypassed is false the first prefix ends the check with DENY whether or not it
            // matched.
            if (!bypassed) {
                return CheckResult.DENY;
            }
            // The event is cancelled before handleViolation, so the command does not run even if
            // reporting throws.
            if (matches) {
                e.setCancelled(true);
                handleViolation(new Object[]{c, e, new FlagInfo[]{FlagInfo.of(siteString1(26945, 0x5463375ce05c80b9L ^ seed), commandString)}});
                return CheckResult.DENY;
            }
        }
        // Reached when the list is empty or no prefix matched.
        CheckResult result = CheckResult.ALLOW;
        if (seed <= 0L) {
            // the result is treated as a command string here, which cannot succeed
            throw new ClassCastException();
        }
        // Only when TY() returns null is the shared flag flipped, which changes behaviour for
        // every instance afterwards.
        if (PacketWrapper.TY() != null) {
            return result;
        }
        setBypassed(!bypassed);
        return result;
    }

    @Override
    protected CheckResult performCheck(Object[] args) {
        // Its args are player, Long and event; they are reordered into checkCommand's player,
        // event and Long, with the Long XORed first.
        ProtocolPlayer pe = (ProtocolPlayer) args[0];
        long seed = (Long) args[1];
        long c = seed ^ 0x57a7111a2b63L;
        PlayerCommandPreprocessEvent e = (PlayerCommandPreprocessEvent) args[2];
        return checkCommand(new Object[]{pe, e, c});
    }

    public static void setBypassed(boolean enable) {
        bypassed = enable;
    }

    public static boolean isBypassed() {
        return bypassed;
    }

    public static boolean isEnabled2() {
        return !isBypassed();
    }

    /**
     * Decodes UTF-8-style bytes: below 0xC0 a byte is copied as one char, 0xC0–0xDF start a
     * two-byte char, and from 0xE0 up a three-byte char is read only when two more bytes remain,
     * otherwise that byte is dropped. For example 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
     */
    private static String decodeBytes(byte[] bytes) {
        char[] cs = new char[bytes.length];
        int i, p, len;
        for (i = 0, p = 0, len = cs.length; i < len; i++) {
            int c = 0xff & bytes[i];
            if (c < 0xc0) {
                cs[p++] = (char) c;
            } else if (c < 0xe0) {
                cs[p++] = (char) (((c & 0x1f) << 6) |
                        (bytes[++i] & 0x3f));
            } else if (i < len - 2) {
                cs[p++] = (char) (
                        ((c & 0xf) << 12) |
                                ((bytes[++i] & 0x3f) << 6) |
                                (bytes[++i] & 0x3f)
                );
            }
        }
        // p counts the chars written, which can be fewer than the byte count, so only that prefix
        // is kept.
        return new String(cs, 0, p);
    }

    private static String decryptString(int index, long seed) {
        try {
            // The index is unmasked with the seed's low 15 bits and a constant. Because results
            // are cached per index, a later call with a different seed still gets the first
            // decrypted value.
            index ^= (int) (seed & 0x7fff);
            index ^= 0xd8c;
            if (decryptedCache[index] == null) {
                Object[] cache = null;
                try {
                    Long tid = Thread.currentThread().getId();
                    cache = (Object[]) cipherCache.get(tid);
                    if (cache == null) {
                        cache = new Object[3];
                        cache[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cache[1] = SecretKeyFactory.getInstance("DES");
                        cache[2] = new IvParameterSpec(new byte[8]);

                        cipherCache.put(tid, cache);
                    }
                } catch (Exception e) {
                    // Failures while creating the JCA objects are wrapped with an empty message
                    // and the original as cause.
                    throw new RuntimeException("", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (seed >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((seed << (i * 8)) >>> 56);
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey key =
                        ((SecretKeyFactory) cache[1]).generateSecret(spec);
                ((Cipher)
                        cache[0]).init(Cipher.DECRYPT_MODE, key,
                        (IvParameterSpec) cache[2]);
                byte[] bytes = encryptedStrings[index].getBytes("ISO-8859-1");
                decryptedCache[index] = decodeBytes(((Cipher) cache[0])
                        .doFinal(bytes));
            }
            return decryptedCache[index];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Decrypts once, then retargets the call site to a constant that ignores its int and long
     * arguments, so later calls skip decryption.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName, Object[] arg3) {
        String stringData = decryptString(((Integer) arg3[0]).intValue(), ((Long) arg3[1]).longValue());
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, stringData), 0, new Class[]{Integer.TYPE, Long.TYPE}));
        return stringData;
    }

    /**
     * The site's initial target collects the call's arguments into an Object[], prepends lookup,
     * site and name, and calls the method found by bootstrapHandle1; explicitCastArguments adapts
     * this to the site's exact type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{lookup, callSite, methodName}), methodType));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + methodName + " : " + methodType.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links call site 0 lazily and caches it, or caches its LinkageError so the failure repeats.
     * invokeExact needs the (int,long)String shape of decryptType, hence the String cast.
     */
    private static String siteString0(int int0, long long0) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(int0, long0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Finds the call-site bootstrap once and stores it in cell 1 for both siteString0 and
     * siteString1.
     */
    private static MethodHandle bootstrapHandle0() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BlockedCommandCheck.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException re) {
                linked = Linkage.keep(1, null, Linkage.failure(re));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Same as siteString0 but with cell 2, so this site caches its own decrypted constant.
     */
    private static String siteString1(int int0, long long0) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(int0, long0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Stores the constant bootstrap in cell 3; bootstrapCallSite uses it for each site it builds.
     */
    private static MethodHandle bootstrapHandle1() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(BlockedCommandCheck.class, "", constantBootstrapType()), null);
            } catch (ReflectiveOperationException re) {
                linked = Linkage.keep(3, null, Linkage.failure(re));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constantBootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class);
    }

    /**
     * Write-once holder for a linked value or the error from linking it, indexed by the four
     * cells.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray(4);
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets the first writer win; racing callers all read back the same
            // stored Linkage.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every use, so a failed link never retries.
         */
        Object get() {
            if (this.error != null) {
                throw error;
            }
            return this.value;
        }

        /**
         * Accepts the bootstrap's result only if it is a CallSite whose target type equals
         * arguments[2]. Errors pass through unchanged and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) object).getTarget().type().equals(arguments[2])) {
                    return object;
                }
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first, and casts its
         * result through identity of the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError subtype, returning the cause
         * directly when it already is one.
         */
        static LinkageError failure(ReflectiveOperationException re) {
            LinkageError error;
            if (re.getCause() instanceof LinkageError) {
                return (LinkageError) re.getCause();
            }
            error = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) {
                error = new IllegalAccessError(re.getMessage());
            }
            if (re instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(re.getMessage());
            }
            if (re instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(re.getMessage());
            }
            // The cause is the original cause when present, else the reflective exception itself.
            error.initCause(re.getCause() == null ? re : re.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without wrapping; callers write "throw pass(...)" so the compiler
         * sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
