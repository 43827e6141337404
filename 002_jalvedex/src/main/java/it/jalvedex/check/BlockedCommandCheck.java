/*
 * Cancels a player's command when its message starts, ignoring case, with any entry of a
 * configured list, and reports it through checkPunish with the message attached. loadOptions fills
 * blockedCmds from the plugin configuration, and performCheck reorders its arguments and hands
 * them to checkCommand, so options must be loaded before events are checked. The option name and
 * flag label come from call sites cached in CallSiteLinkage and invoked with an index and a key;
 * constantSite and siteBootstrap build sites that decrypt one table entry on their first call and
 * then return it as a constant. A static flag read by canRun is shared by every instance.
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

public class BlockedCommandCheck extends BaseCheck<PlayerCommandPreprocessEvent> {
    /**
     * Prefixes read by loadOptions; null until loadOptions has run.
     */
    private List<String> blockedCmds;

    /**
     * Shared by all instances; canRun returns its negation, and the static block sets it to false
     * at class load.
     */
    private static boolean upState;

    private static final long SEED = 16361527823756L;

    /**
     * Result of the class-load pass, still encrypted under per-entry keys that decrypt receives
     * from its caller; holds two entries.
     */
    private static final String[] encrypted;
    /**
     * Lazily filled cache parallel to encrypted; a null slot means that entry has not been
     * decrypted yet.
     */
    private static final String[] decrypted;
    /**
     * Keyed by thread id; each value is an Object[] of Cipher, SecretKeyFactory and
     * IvParameterSpec in that order, as decrypt casts them.
     */
    private static final Map cipherCache = new HashMap<>(13);

    // Decrypts the packed string table used by decrypt(int, long).
    static {
        try {
            long key = SEED ^ 0x1ab192d68947L;
            setUp(false);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the long into eight big-endian bytes: byte i comes from shifting left by 8i
            // and keeping the top eight bits, so 0x0102030405060708 gives 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[2];
            int count = 0;
            String packed = "";
            int length = packed.length();
            // Entry layout: the first entry is 24 chars with no prefix, and each later entry is
            // preceded by one char holding its length. offset starts at -1 so the increment lands
            // on 0 for the first entry and skips the length char for later ones; entries of 24 and
            // 16 chars make a 41-char string.
            char chunk = '\u0018';
            int offset = -1;
            while (true) {
                offset++;
                // ISO-8859-1 maps each char from 0 to 255 to one byte of the same value, so the
                // string carries raw ciphertext bytes.
                strings[count++] = decode(cipher.doFinal(packed.substring(offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
                if ((offset += chunk) >= length) {
                    break;
                }
                chunk = packed.charAt(offset);
            }
            encrypted = strings;
            decrypted = new String[2];
        } catch (Throwable t) {
            // rethrow passes the original throwable out unwrapped, so a failure here stops class
            // initialization and the class cannot be used afterwards.
            throw rethrow(t);
        }
    }

    public BlockedCommandCheck(ProtocolPlayer pp, CheckOptions options) {
        super(pp, options, SEED ^ 0x51c7add8643bL ^ 0x18122d09dc02L);
    }

    @Override
    public void loadOptions(long key) {
        // pathKey and the configKey seed are both derived from the caller's key, so the key
        // decides which option path and which table slot are used.
        long pathKey = key ^ 0x62caf2832f51L;
        boolean running = canRun();
        FileConfiguration config = getConfig3(new Object[0]);
        String name = configKey(22522, 0xf4c75c473b6ea71L ^ key);
        // Bukkit's getStringList returns an empty list, not null, when the path has no value and
        // no default.
        blockedCmds = config.getStringList(optionPath(new Object[]{pathKey, name}));
        // When the static flag is set, CheckFlags receives a fresh three-slot array.
        if (!running) {
            CheckFlags.set(new String[3]);
        }
    }

    /**
     * Expects vals as [player, event, Long]; the Long XORed with SEED gives id, from which the
     * flag key and the label seed are derived. On the first matching entry the event is cancelled
     * and DENY returned.
     */
    protected CheckResult checkCommand(final Object[] vals) {
        final ProtocolPlayer pp = (ProtocolPlayer) vals[0];
        final PlayerCommandPreprocessEvent event = (PlayerCommandPreprocessEvent) vals[1];
        final long id = SEED ^ (Long) vals[2];
        final long flagKey = id ^ 0x186e0f60e449L;

        final boolean running = canRun();
        final String msg = event.getMessage();
        if (msg != null) {
            if (!running || blockedCmds != null) {
                for (final String c : blockedCmds) {
                    if (id <= 0L) {
                        return CheckResult.DENY;
                    }
                    // Plain prefix test ignoring case: entry "/op" matches "/OP x" and also
                    // "/opall", since no word boundary is checked.
                    final boolean matches = StringUtils.startsWithIgnoreCase(msg, c);
                    if (!running) {
                        return CheckResult.DENY;
                    }
                    if (matches) {
                        // Cancelling stops the server from running the command; checkPunish then
                        // receives the flag key, the event and one FlagInfo pairing the label with
                        // the raw message.
                        event.setCancelled(true);
                        checkPunish(new Object[]{flagKey, event,
                                new FlagInfo[]{FlagInfo.of(flagLabel(19958, 0x5be53a1ce87fdb65L ^ id), msg)}});
                        return CheckResult.DENY;
                    }
                }
                if (CheckFlags.get() != null) {
                    setUp(!running);
                }
            }
        }
        // A null message, or one matching no entry, ends here with ALLOW.
        return CheckResult.ALLOW;
    }

    @Override
    protected CheckResult performCheck(final Object[] vals) {
        final ProtocolPlayer pp = (ProtocolPlayer) vals[0];
        final long id = (Long) vals[1] ^ 0x744a6d5ec3c2L;
        final PlayerCommandPreprocessEvent event = (PlayerCommandPreprocessEvent) vals[2];

        return checkCommand(new Object[]{pp, event, id});
    }

    public static void setUp(boolean up) {
        upState = up;
    }

    public static boolean up() {
        return upState;
    }

    public static boolean canRun() {

        return !up();
    }

    // Decrypts and caches one entry of the string table; ciphers are kept per thread.
    private static String decrypt(final int i, long ky) {
        try {
            final int slot = i ^ (int) (ky & 0x7FFFL) ^ 0x5283;
            if (decrypted[slot] == null) {
                Object[] obs;
                try {
                    // Each thread creates its cipher trio once and reuses it on later misses.
                    Long ly = Thread.currentThread().getId();
                    obs = (Object[]) cipherCache.get(ly);
                    if (obs == null) {
                        obs = new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        };
                        cipherCache.put(ly, obs);
                    }
                } catch (final Exception e) {
                    throw new RuntimeException("", e);
                }

                byte[] keyb = new byte[8];
                keyb[0] = (byte) (ky >>> 56);
                for (int iz = 1; iz < 8; iz++) {
                    keyb[iz] = (byte) (ky << iz * 8 >>> 56);
                }

                // The cipher is re-initialised on every miss because the key comes from ky and can
                // differ between slots.
                final DESKeySpec kys = new DESKeySpec(keyb);
                final SecretKey k = ((SecretKeyFactory) obs[1]).generateSecret(kys);
                ((Cipher) obs[0]).init(Cipher.DECRYPT_MODE, k, (IvParameterSpec) obs[2]);

                final byte[] bz = encrypted[slot].getBytes("ISO-8859-1");
                decrypted[slot] = decode(((Cipher) obs[0]).doFinal(bz));
            }
            return decrypted[slot];
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Holds the outcome of one linkage step, either a value or the LinkageError raised while
     * resolving it, so a failure is replayed on every later use instead of retried. Cells: 0
     * configKey site, 1 call-site factory handle, 2 flagLabel site, 3 site bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null makes the first stored result win; a thread that loses the race
         * drops its own and returns the winner's, so all callers see the same value or error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CallSiteLinkage created = new CallSiteLinkage(value, error);
            cells.compareAndSet(index, null, created);
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a call-site factory and checks that the result is a CallSite whose target type
         * equals args[2], the requested MethodType. Errors pass through; other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... args) {
            try {
                Object result = factory.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then converts
         * its result to the Class in args[2] through an identity handle; a mismatching type ends
         * as BootstrapMethodError wrapping the ClassCastException.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                Class<?> expectedType = (Class<?>) args[2];
                return MethodHandles.identity(expectedType).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * An existing LinkageError cause is returned as is; IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error, anything else
         * to IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at the call, so checked throwables leave unwrapped
         * with no throws clause; the return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Modified UTF-8 style decoding of the decrypted bytes.
    private static String decode(final byte[] blz) {
        // Bytes below 0xC0 are copied as single chars; a lead of 0xC0 to 0xDF takes one more byte,
        // so 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9; a lead of 0xE0 or above takes two more, so
        // 0xE2 0x82 0xAC gives 0x20AC. A three-byte lead in the last two positions is dropped, and
        // pos counts chars written.
        int pos = 0;
        final char[] c = new char[blz.length];

        for (int i = 0; i < blz.length; i++) {
            int c1 = blz[i] & 0xFF;

            if (c1 < 0xC0) {
                c[pos++] = (char) c1;
            } else if (c1 < 0xE0) {
                c1 &= 0x1F;
                c[pos++] = (char) (((char) (c1 << (char) 6)) | ((char) (blz[++i] & (char) 0x3F)));
            } else {
                if (i < blz.length - 2) {
                    c1 &= 0x0F;
                    c[pos++] = (char) (((char) (c1 << (char) 12)) | ((char) ((blz[++i] & (char) 0x3F) << (char) 6)) | ((char) (blz[++i] & (char) 0x3F)));
                }
            }
        }
        return new String(c, 0, pos);
    }

    /**
     * Decrypts using the first call's index and key, then retargets the site to a constant handle
     * that drops both arguments, so later calls return the same string whatever they pass.
     */
    private static Object siteBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decrypt((Integer) args[0], (Long) args[1]);
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * The first target collects the call's arguments into an Object[] and passes them, after
     * lookup, site and name, to the handle from siteBootstrapHandle; explicitCastArguments adapts
     * its Object result to the site type, such as (int, long)String.
     */
    private static CallSite constantSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle factory = siteBootstrapHandle().asCollector(Object[].class, type.parameterCount());
            factory = MethodHandles.insertArguments(factory, 0, lookup, site, name);
            factory = MethodHandles.explicitCastArguments(factory, type);
            site.setTarget(factory);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static MethodType siteBootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class);
    }

    /**
     * Looked up once and kept in cell 3; a lookup failure is stored too and rethrown on each later
     * call.
     */
    private static MethodHandle siteBootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached != null) {
            return (MethodHandle) cached.get();
        }
        try {
            cached = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(BlockedCommandCheck.class, "", siteBootstrapType()), null);
        } catch (ReflectiveOperationException ex) {
            cached = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(ex));
        } catch (LinkageError error) {
            cached = CallSiteLinkage.keep(3, null, error);
        }
        return (MethodHandle) cached.get();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodType callSiteFactoryType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Same caching as siteBootstrapHandle, in cell 1, for a static method of this class with the
     * call-site factory type.
     */
    private static MethodHandle callSiteFactoryHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached != null) {
            return (MethodHandle) cached.get();
        }
        try {
            cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BlockedCommandCheck.class, "", callSiteFactoryType()), null);
        } catch (ReflectiveOperationException ex) {
            cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
        } catch (LinkageError error) {
            cached = CallSiteLinkage.keep(1, null, error);
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType stringCallSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Builds its site on first use through CallSiteLinkage.site and keeps it in cell 2;
     * invokeExact then needs the exact (int, long)String type that site was checked against.
     */
    private static String flagLabel(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(callSiteFactoryHandle(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Works like flagLabel but with its own site in cell 0, so the two sites are linked and
     * retargeted independently.
     */
    private static String configKey(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(callSiteFactoryHandle(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

}
