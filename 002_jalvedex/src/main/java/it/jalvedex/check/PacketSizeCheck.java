/*
 * Decides whether a player's last received packet is too large: sizes above the configured limit
 * feed an interval counter, and when the counter's increment returns true the check files a flag
 * carrying the counter's maximum and the packet size, then denies once the violation level reaches
 * the configured maximum. performCheck unpacks its arguments and hands them to checkPacket.
 * loadOptions must run first because it sets the size limit and creates the counter that
 * checkPacket reads. Flag names and configuration keys come from a five-entry string table, built
 * in the static initializer and deciphered on demand with DES by decrypt. Each name helper reaches
 * decrypt through a lazily made mutable call site whose target becomes a constant after its first
 * call, and Linkage cells keep each site and handle so it is made once.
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

public class PacketSizeCheck extends BaseCheck<ItemStack2> {

    /**
     * Packets whose size is strictly greater than this count against the player; it stays 0 until
     * loadOptions reads it.
     */
    private int maxPacketSize;
    /**
     * Rebuilt by each loadOptions call from the configured interval and maximum count; null before
     * the first call.
     */
    private IntervalCounter packetCounter;

    /**
     * Mixed into the seeds taken by the constructor and checkPacket, and the source of the DES key
     * derived in the static initializer.
     */
    private static final long KEY;
    /**
     * Filled by the static initializer with the five strings that decrypt deciphers again, one
     * slot per entry.
     */
    private static final String[] ENCRYPTED;
    /**
     * Cache parallel to ENCRYPTED; a null slot means that entry has not been deciphered yet.
     */
    private static final String[] DECRYPTED;
    // per-thread cipher, key factory and IV used by decrypt
    private static final Map CIPHERS;

    static {
        try {
            KEY = 75990114055976L;
            CIPHERS = new HashMap<>(13);
            long seed = KEY ^ 0x389c4b298d8dL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit seed big-endian into eight key bytes: byte 0 is bits 63 to 56, and
            // in the loop byte 1 shifts left 8 then right 56 to take bits 55 to 48, and so on.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (seed << index * 8 >>> 56);
            }
            // DES in CBC mode with PKCS5 padding and a fixed IV, the same setup decrypt repeats
            // for each thread.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] table = new String[5];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            // Entries are length-prefixed: the first chunk has a fixed length of 16, and the char
            // right after each chunk gives the next chunk's length.
            char chunk = '\u0010';
            int offset = -1;
            outer: while (true) {
                offset++;
                String part = data.substring(offset, offset + chunk);
                int pass = -1;
                while (true) {
                    // Each chunk is deciphered, decoded and interned into table in reading order.
                    String value = decode(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
                    // pass -1 runs on the first data string; when it runs out, the default branch
                    // loads the second string and the loop switches to pass 0, whose end publishes
                    // the table.
                    switch (pass) {
                        case 0:
                            table[count++] = value;
                            if ((offset += chunk) < length) {
                                chunk = data.charAt(offset);
                                break;
                            }
                            // The static tables are set only after the second string is exhausted;
                            // DECRYPTED starts empty at the same size as table.
                            ENCRYPTED = table;
                            DECRYPTED = new String[5];
                            break outer;
                        default:
                            table[count++] = value;
                            if ((offset += chunk) < length) {
                                chunk = data.charAt(offset);
                                continue outer;
                            }
                            // Switch to the second data string and restart reading with a first
                            // chunk of length 16.
                            data = "";
                            length = ""
                                    .length();
                            chunk = '\u0010';
                            offset = -1;
                            break;
                    }
                    // Moves past the length char just read, or from -1 to 0 after a reset, before
                    // cutting the next chunk.
                    offset++;
                    part = data.substring(offset, offset + chunk);
                    pass = 0;
                }
            }
        } catch (Throwable thrown) {
            // Checked crypto exceptions escape undeclared through sneakyThrow, so class
            // initialization fails on them.
            throw sneakyThrow(thrown);
        }
    }

    public PacketSizeCheck(long seed, ProtocolPlayer player, CheckOptions options) {
        // The base class gets a key mixed from KEY, the caller's seed and a constant.
        super(player, options, (KEY ^ seed) ^ 0xa25b4748effL);
    }

    protected CheckResult checkPacket(Object[] arguments) {
        // arguments holds player, packet data and key in that order, as performCheck packs them.
        ProtocolPlayer player = (ProtocolPlayer) arguments[0];
        ItemStack2 data = (ItemStack2) arguments[1];
        long key = (Long) arguments[2];
        key = KEY ^ key;
        // Two keys are derived from the mixed key: one for the counter and one passed on to
        // checkPunish.
        long counterKey = key ^ 0x1db8160b94e5L;
        long flagKey = key ^ 0x4ad458e8a3dcL;
        int[] state = CommandIntervalCheck.getState();
        // The size tested is that of the player's last received packet, not anything read from
        // data.
        long size = player.getLastReceivedPacket().getSize();

        long limit = maxPacketSize;
        // Three-way comparison against the limit: with a limit of 1024, a size of 1000 gives -1,
        // 1024 gives 0 and 1500 gives 1.
        int value = size < limit ? -1 : size == limit ? 0 : 1;

        // a non-null state skips the counter and the flagging
        if (state == null) {
            // Sizes at or below the limit end here, so the counter only moves for oversized
            // packets.
            if (value <= 0) {
                return CheckResult.ALLOW;
            }
            // From here value is 1 if the counter's increment returned true and 0 otherwise.
            value = packetCounter.increment(counterKey) ? 1 : 0;
        }

        // Flagging needs both a positive mixed key and no state; otherwise the 0 or 1 from the
        // counter, or the raw comparison result, is tested against the maximum VL below.
        if (key > 0L && state == null) {
            if (value == 0) {
                return CheckResult.ALLOW;
            }
            // The flag records the counter's configured maximum and the measured size, under two
            // names resolved from the string table.
            FlagInfo[] infos = {FlagInfo.of(counterFlagName(7577, 0x10cb3eb3a4a46846L ^ key), packetCounter.getMaxCounter()),
                    FlagInfo.of(sizeFlagName(30440, 0x2acce72944c60333L ^ key), size)};
            checkPunish(new Object[]{flagKey, data, infos});
            // After flagging, value becomes the violation level from the options, and that is what
            // the deny test compares.
            value = getOptions().getVl();
        }

        // Denies once value reaches the maximum: with a maximum of 5, a value of 5 denies and 4
        // allows.
        if (value >= getOptions().getCheckOptions().getMaxVL()) {
            return CheckResult.DENY;
        }
        return CheckResult.ALLOW;
    }

    @Override
    public void loadOptions(long seed) {
        // All three option paths share this prefix key, combined with the name resolved for each
        // option.
        long pathKey = seed ^ 0x62caf2832f51L;
        FileConfiguration configuration = getConfig(new Object[0]);
        String maxSizeName = maxSizeKey(27868, 0x75cf6ab3083c758eL ^ seed);
        // Options are read with getInt, so a key missing from the configuration yields 0.
        maxPacketSize = configuration.getInt(getOptionPath(new Object[]{pathKey, maxSizeName}));
        FileConfiguration intervalConfiguration = getConfig(new Object[0]);
        String intervalName = counterIntervalKey(15340, 0x53fdde19ce7b22bdL ^ seed);
        long interval = intervalConfiguration.getInt(getOptionPath(new Object[]{pathKey, intervalName}));
        FileConfiguration maxCounterConfiguration = getConfig(new Object[0]);
        String maxCounterName = maxCounterKey(19500, 0x27e4b8a55ea1557cL ^ seed);
        // A fresh counter replaces any earlier one, so reloading options drops the counts gathered
        // so far.
        packetCounter = new IntervalCounter(interval, maxCounterConfiguration.getInt(getOptionPath(new Object[]{pathKey, maxCounterName})));
    }

    @Override
    protected CheckResult performCheck(Object[] arguments) {
        ProtocolPlayer player = (ProtocolPlayer) arguments[0];
        // Unlike checkPacket, this receives the key before the data; the order is swapped when
        // forwarding.
        long key = (Long) arguments[1];
        Object input = arguments[2];
        // The forwarded key is the incoming one XOR a constant; checkPacket then mixes in KEY as
        // well.
        long checkKey = key ^ 0x6d0d9e1a7ef3L;
        ItemStack2 data = (ItemStack2) input;
        return checkPacket(new Object[]{player, data, checkKey});
    }

    // Decodes modified UTF-8 bytes into a string
    private static String decode(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        // Output never has more chars than input bytes, so the array is sized to the byte count
        // and trimmed to count at the end.
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            int value = bytes[index] & 0xff;
            // Bytes below 192 become one char as they are, which also covers 128 to 191.
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                // Two-byte form keeps 5 bits of the lead byte and 6 of the next: 0xC3 0xA9 gives
                // (3 << 6) | 0x29 = 0xE9.
                char twoByte = (char) (value & 31);
                twoByte <<= 6;
                index++;
                char low = (char) (bytes[index] & 63);
                twoByte |= low;
                chars[count++] = twoByte;
            } else if (index < length - 2) {
                char threeByte = (char) (value & 15);
                threeByte <<= 12;
                index++;
                char middle = (char) (bytes[index] & 63);
                middle <<= 6;
                threeByte |= middle;
                index++;
                char low = (char) (bytes[index] & 63);
                threeByte |= low;
                chars[count++] = threeByte;
            }
        }
        return new String(chars, 0, count);
    }

    // Decrypts one entry of the string table and caches it
    private static String decrypt(int id, long key) {
        try {
            // The table slot comes from id mixed with the low 15 bits of key, so a caller's id and
            // key must match each other to land on a valid slot.
            int index = id ^ (int) (key & 0x7fffL) ^ 0x765b;
            // A filled slot is returned without any cipher work.
            if (DECRYPTED[index] == null) {
                Object[] cached;
                try {
                    // Cipher objects are kept per thread id in CIPHERS and reused, while each call
                    // re-inits the cipher with its own key.
                    Long threadId = Thread.currentThread().getId();
                    cached = (Object[]) CIPHERS.get(threadId);
                    if (cached == null) {
                        cached = new Object[3];
                        cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cached[1] = SecretKeyFactory.getInstance("DES");
                        cached[2] = new IvParameterSpec(new byte[8]);
                        CIPHERS.put(threadId, cached);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                byte[] keyBytes = new byte[8];
                // Same big-endian split as the static initializer, applied here to the caller's
                // key.
                keyBytes[0] = (byte) (key >>> 56);
                for (int position = 1; position < 8; position++) {
                    keyBytes[position] = (byte) (key << position * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
                ((Cipher) cached[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cached[2]);
                // ISO-8859-1 turns each char back into one byte, giving the cipher the bytes the
                // table holds.
                byte[] encrypted = ENCRYPTED[index].getBytes("ISO-8859-1");
                DECRYPTED[index] = decode(((Cipher) cached[0]).doFinal(encrypted));
            }
            return DECRYPTED[index];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Resolves the string once and binds it as the call site's constant target
    private static Object resolve(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
        // arguments carries the (int, long) pair the call site was invoked with.
        String value = decrypt(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
        // After this first call the site returns the string as a constant and ignores both
        // arguments, so later calls skip decrypt.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The site starts out pointing at the resolver, with lookup, site and name bound in front
        // and the call's arguments gathered into an Object array; explicitCastArguments fits the
        // Object result to the site's return type.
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

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable escape without a throws clause; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    private static String counterFlagName(int id, long key) {
        // Cell 0 holds this helper's call site; a LinkageError from building it is stored too, so
        // later calls rethrow it instead of retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long)String type that siteType gives.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Throwables from the call pass on unchanged by way of Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to a static method of this class with bootstrapType's
        // signature, which each name helper uses to build its call site.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PacketSizeCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure becomes the matching LinkageError through failure and is
                // stored in the cell.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameters and its CallSite result.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
        // The type of each name helper's call site and of its invokeExact call.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String sizeFlagName(int id, long key) {
        // Same scheme as counterFlagName, on cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String maxSizeKey(int id, long key) {
        // Same scheme as counterFlagName, on cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String counterIntervalKey(int id, long key) {
        // Same scheme as counterFlagName, on cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String maxCounterKey(int id, long key) {
        // Same scheme as counterFlagName, on cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle resolverHandle() {
        // Cell 6 caches the handle to a static method with resolverType's signature, which
        // bootstrap wraps as each site's first target.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(PacketSizeCheck.class, "", resolverType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType resolverType() {
        // Matches resolve's parameter list and Object result.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell each
    private static final class Linkage {
        /**
         * Seven cells: 0 and 2 to 5 hold call sites, 1 the bootstrap handle and 6 the resolver
         * handle; a cell stays null until first use.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry; a thread that loses the race gets the
            // winner's entry from the read, so callers share one object.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on each access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are lookup, name and type, so arguments[2] is the MethodType the
                // site's target must have.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
                // Rejects a bootstrap with fewer than two parameters or whose first is not a
                // Lookup; otherwise its result is passed through identity for the class in
                // arguments[2].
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback; NoSuchMethodException becomes
            // NoSuchMethodError, and the access and field exceptions map the same way.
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
            // The cause is the reflective exception's own cause, or the exception itself when it
            // has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked rethrow as sneakyThrow, used by the name helpers.
            throw (T) thrown;
        }
    }
}
