/*
 * Runs a periodic sampler on one daemon thread that measures the nanoseconds since its previous
 * run, asks an EventLoopManager for a per-event-loop snapshot built with that elapsed value, and
 * passes the snapshot to a StatsReporter. start and stop are synchronized; they guard the running
 * flag and create or tear down the executor and its scheduled task. Log texts, the thread name
 * format and numeric settings come from small helpers that link a MutableCallSite on first use.
 * Each site decrypts one entry of the static DES tables, caches it and then pins itself to that
 * value. start and stop take a Long key in args[0] and XOR it with KEY before deriving the
 * per-call keys.
 */
package it.jalvedex.anticheat;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.channel.EventLoop;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.plugin.Plugin;

/**
 * Holds one executor and one task at a time; a later start after stop builds a new executor
 * because stop clears the field.
 */
public class LagSampler {
    private final Plugin plugin;
    private final EventLoopManager source;
    private final StatsReporter sink;
    /**
     * Resolved once in the constructor through intervalValue; the period passed to the scheduler
     * in start is resolved separately through periodMillis.
     */
    private final long intervalMillis;
    /**
     * Flipped false to true by start and true to false by stop with compareAndSet, so only one
     * caller wins each transition when those checks run.
     */
    private final AtomicBoolean running;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> task;
    /**
     * Written by start on the caller's thread and by the sampler thread, and read by the sampler,
     * so volatile makes the latest baseline visible across both.
     */
    private volatile long lastSampleNanos;
    /**
     * Base for every key the class derives: it is XORed with caller keys and with the fixed
     * constants that seed the ciphers.
     */
    private static final long KEY;
    /**
     * Ten encrypted entries, decrypted lazily into the parallel DECRYPTED_STRINGS slot with the
     * same index.
     */
    private static final String[] ENCRYPTED_STRINGS;
    private static final String[] DECRYPTED_STRINGS;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, because a Cipher instance
     * holds state between init and doFinal.
     */
    private static final Map STRING_CIPHERS;
    /**
     * Three encrypted entries with a parallel Long cache; LONG_CIPHERS plays the same per-thread
     * role as STRING_CIPHERS.
     */
    private static final long[] ENCRYPTED_LONGS;
    private static final Long[] DECRYPTED_LONGS;
    private static final Map LONG_CIPHERS;

    // Decrypts the packed string and long tables used by the call sites below.
    static {
        try {
            KEY = 26572312129376L;
            STRING_CIPHERS = new HashMap<>(13);
            // Both table ciphers are keyed from this seed rather than from KEY directly.
            long seed = KEY ^ 0xa581f094a83L;
            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Spreads the seed big-endian into eight bytes: index i keeps bits 63-8i down to
            // 56-8i, since shifting left by 8i and then unsigned right by 56 isolates that byte.
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (seed << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; CBC needs an eight-byte IV, supplied here as a fixed
            // array.
            stringCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[10];
            int count = 0;
            String data = "";
            int dataLength = ""
                    .length();
            // A char used as a number: its code point is the length of the first chunk, and each
            // later length is read the same way from the character that follows a chunk.
            char chunkLength = '0';
            int offset = -1;
            // Each pass reads one length-prefixed chunk, decrypts its ISO-8859-1 bytes (one byte
            // per char), decodes and interns the text and stores it at the next index of strings.
            chunks: while (true) {
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                int stage = -1;
                while (true) {
                    String decoded = decodeUtf8(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        case 0:
                            strings[count++] = decoded;
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = data.charAt(offset);
                                break;
                            }
                            break chunks;
                        // First block: continue chunks restarts the outer loop, whose offset++
                        // steps past the length character; when the block ends, data is swapped
                        // for the second block and stage 0 handles the rest.
                        default:
                            strings[count++] = decoded;
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = data.charAt(offset);
                                continue chunks;
                            }
                            data = "";
                            dataLength = ""
                                    .length();
                            chunkLength = '8';
                            offset = -1;
                            break;
                    }
                    // Reached only after the switch, so it steps past the length character before
                    // the next chunk of the second block.
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    stage = 0;
                }
            }
            ENCRYPTED_STRINGS = strings;
            DECRYPTED_STRINGS = new String[10];
            LONG_CIPHERS = new HashMap<>(13);
            Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory longKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] longKeyBytes = new byte[8];
            longKeyBytes[0] = (byte) (int) (seed >>> 56);
            for (int index = 1; index < 8; index++) {
                longKeyBytes[index] = (byte) (int) (seed << index * 8 >>> 56);
            }
            longCipher.init(2, longKeyFactory.generateSecret(new DESKeySpec(longKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Sized for the three long entries; valueIndex fills them in order.
            long[] values = new long[3];
            int valueIndex = 0;
            String longData = "";
            int longDataLength = ""
                    .length();
            int position = 0;
            // Consumes the long data in fixed eight-character groups, one group per value.
            do {
                int start = position;
                position += 8;
                byte[] bytes = longData.substring(start, position).getBytes("ISO-8859-1");
                int slot = valueIndex++;
                long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                byte[] plain = longCipher.doFinal(new byte[]{});
                // NoPadding gives exactly the cipher block back, and its first eight bytes are
                // joined big-endian into the stored long.
                values[slot] = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                        | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                        | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
            } while (position < longDataLength);
            ENCRYPTED_LONGS = values;
            DECRYPTED_LONGS = new Long[3];
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged; the JVM then reports a non-Error failure
            // here as an ExceptionInInitializerError for this class.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only the XOR of the caller key with KEY reaches the helper, so the same caller key always
     * selects the same table entry.
     */
    public LagSampler(long key, Plugin plugin, EventLoopManager source, StatsReporter sink) {
        key = KEY ^ key;
        this.intervalMillis = intervalValue(22118, 0x41298c11b12e9960L ^ key);
        this.running = new AtomicBoolean(false);
        this.lastSampleNanos = 0L;
        this.plugin = plugin;
        this.source = source;
        this.sink = sink;
    }

    /**
     * The guard and the flag update run only when modeFlag() is non-zero; with zero, the &&
     * short-circuits, compareAndSet is skipped and start goes on without touching running.
     */
    public synchronized void start(Object[] args) {
        long key = (Long) args[0];
        key = KEY ^ key;
        int flag = EventLoopManager.modeFlag();
        if (flag != 0 && !this.running.compareAndSet(false, true)) {
            this.plugin.getLogger().warning(alreadyRunningMessage(6074, 0x3f70d4283fcc8b54L ^ key));
            return;
        }
        this.plugin.getLogger().info(startingMessage(8157, 0x1e2bdab795fd8336L ^ key));

        // Daemon threads do not keep the JVM alive; Guava fills the decrypted format with a
        // per-factory thread counter.
        ThreadFactory factory =
                new ThreadFactoryBuilder()
                        .setNameFormat(threadNameFormat(17184, 0xf70e094179e5fcaL ^ key))
                        .setDaemon(true)
                        .build();
        // A single thread keeps sampler runs serial, so lastSampleNanos is written by one sampler
        // run at a time.
        this.executor = Executors.newSingleThreadScheduledExecutor(factory);
        // Seeds the baseline so the first run measures from this call instead of from zero.
        this.lastSampleNanos = System.nanoTime();

        Runnable sampler =
                () -> {
                    // The lambda derives its keys from KEY alone rather than from the caller's
                    // key, so its table lookups do not depend on what start received.
                    long stringKey = KEY ^ 0x7552c179353bL;
                    long reportKey = stringKey ^ 0x43bb54efd8eaL;
                    int loopFlag = EventLoopManager.modeFlag();
                    try {
                        long now = System.nanoTime();
                        long elapsed = now - this.lastSampleNanos;
                        // Only a non-zero flag advances the baseline. For example, with runs at 50
                        // ms and 100 ms after start, each reports about 50 ms; with flag zero
                        // every run keeps counting from the last advanced baseline.
                        if (loopFlag != 0) {
                            this.lastSampleNanos = now;
                            // A zero or negative difference is replaced by a value from the long
                            // table, so the snapshot never receives a non-positive elapsed time
                            // from this path.
                            if (elapsed <= 0L) {
                                elapsed = fallbackElapsed(4299, 0x5c08ad7da3e52411L ^ stringKey);
                            }
                        }
                        // The elapsed time is boxed into a one-element Object[] as a Long.
                        Map<EventLoop, PacketKeys> snapshot = this.source.snapshotThreadStates(new Object[] {elapsed});

                        StatsReporter reporter = this.sink;
                        // The reporter expects the snapshot at index 0 and a Long key at index 1.
                        Object[] reportArgs = new Object[2];
                        reportArgs[1] = reportKey;
                        reportArgs[0] = snapshot;
                        reporter.report(reportArgs);
                    } catch (Exception ex) {
                        this.plugin
                                .getLogger()
                                .log(Level.SEVERE, sampleFailedMessage(23808, 0x2f26a62278a5c26aL ^ stringKey), ex);
                    }
                };

        // An initial delay of zero runs the first sample at once; the executor throws
        // IllegalArgumentException if the resolved period is zero or negative.
        this.task =
                this.executor.scheduleAtFixedRate(
                        sampler,
                        0L,
                        periodMillis(19819, 0x1fd7773db593fa34L ^ key),
                        TimeUnit.MILLISECONDS);
        this.plugin.getLogger().info(startedMessage(24267, 0xa510ae56951422bL ^ key));
    }

    /**
     * With flag zero and a positive derived key the order is: clear running, cancel the task, shut
     * down, wait up to one second, then force shutdown if still busy. A non-zero flag skips the
     * running check and cancel and goes straight to shutdownNow.
     */
    public synchronized void stop(Object[] args) {
        long key = (Long) args[0];
        key = KEY ^ key;
        // Reads getMode() here, while start and the sampler read modeFlag().
        int flag = EventLoopManager.getMode();
        if (flag == 0) {
            if (!this.running.compareAndSet(true, false)) {
                this.plugin.getLogger().warning(notRunningMessage(25927, 0x3a222cafbe54785bL ^ key));
                return;
            }
            this.plugin.getLogger().info(stoppingMessage(475, 0x736db1577b309cc5L ^ key));
        }
        if (key >= 0L && flag == 0) {
            if (this.task != null) {
                // false lets a sample that is already running finish; it only prevents later runs.
                this.task.cancel(false);
                this.task = null;
            }
        }
        try {
            ScheduledExecutorService current = this.executor;
            // A null executor here ends stop early, before the stoppedMessage log and before the
            // field is cleared.
            if (key > 0L && flag == 0) {
                if (current == null) {
                    return;
                }
                this.executor.shutdown();
                current = this.executor;
            }
            // awaitTermination returns false on timeout, which sends the flow to shutdownNow to
            // interrupt the worker thread.
            if (flag != 0 || !current.awaitTermination(1L, TimeUnit.SECONDS)) {
                if (flag == 0) {
                    this.plugin.getLogger().warning(forcingShutdownMessage(28267, 0x6ecfb8ead96f379L ^ key));
                    current = this.executor;
                }
                current.shutdownNow();
            }
        } catch (InterruptedException ex) {
            this.plugin.getLogger().warning(interruptedMessage(12068, 0xf858ea05e94323eL ^ key));
            this.executor.shutdownNow();
            // Restores the interrupt status that awaitTermination cleared, so callers up the stack
            // can still see it.
            Thread.currentThread().interrupt();
        }
        // Cleared so the next start creates a fresh executor rather than reusing a shut-down one.
        this.executor = null;
        this.plugin.getLogger().info(stoppedMessage(31326, 0x54abe9c3110e6745L ^ key));
    }

    /**
     * Ignores args and reports only the running flag, which start leaves untouched when modeFlag()
     * returns zero.
     */
    public boolean isRunning(Object[] args) {
        return this.running.get();
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 forms into chars. For example C3 A9 gives (0x03 <<
     * 6) | 0x29 = 0xE9, and E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC. A lead byte of 0xE0 or
     * above without two following bytes adds nothing.
     */
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length;
        // Each char uses at least one byte, so the byte count is an upper bound on the output
        // length, and count trims the result.
        char[] chars = new char[length = bytes.length];
        for (int index = 0; index < length; index++) {
            int value;
            if ((value = 0xff & bytes[index]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                index++;
                char combined = (char) (high | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            } else if (index < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
                index++;
                char combined = (char) (middle | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * Maps id and the low 15 bits of key to a table index, then decrypts that entry once and
     * caches it. For example, id 5 with key low bits 0x530 gives 5 ^ 0x530 ^ 0x535 = 0.
     */
    private static String decryptString(int id, long key) {
        try {
            int index = id ^ (int) (key & 0x7fffL) ^ 0x535;
            if (DECRYPTED_STRINGS[index] == null) {
                Object[] cipherState;
                try {
                    // Cipher state is kept per thread so concurrent first uses on different
                    // threads do not share one Cipher mid-operation.
                    Long threadId = Thread.currentThread().getId();
                    cipherState = (Object[]) STRING_CIPHERS.get(threadId);
                    if (cipherState == null) {
                        cipherState = new Object[3];
                        cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherState[1] = SecretKeyFactory.getInstance("DES");
                        cipherState[2] = new IvParameterSpec(new byte[8]);
                        STRING_CIPHERS.put(threadId, cipherState);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }
                byte[] keyBytes = new byte[8];
                // The same big-endian byte spread as in the static initializer, here applied to
                // the caller's key.
                keyBytes[0] = (byte) (int) (key >>> 56);
                for (int position = 1; position < 8; position++) {
                    keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(spec);
                ((Cipher) cipherState[0]).init(2, secretKey, (IvParameterSpec) cipherState[2]);
                // ISO-8859-1 turns each char back into the single byte it stood for before
                // decryption.
                byte[] bytes = ENCRYPTED_STRINGS[index].getBytes("ISO-8859-1");
                DECRYPTED_STRINGS[index] = decodeUtf8(((Cipher) cipherState[0]).doFinal(bytes));
            }
            return DECRYPTED_STRINGS[index];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Resolves the string once, then pins the call site to the constant.
    private static Object linkString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // The constant handle drops the (int, long) arguments so its type matches the call site,
        // and later invocations return the value without decrypting.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * The initial target is the linker with lookup, site and name pre-bound and the call's own
     * arguments gathered into an Object[]. explicitCastArguments adapts its Object result to the
     * site's return type, so the first invocation runs linkString and retargets the site.
     */
    private static CallSite bootstrapString(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringLinker()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), ex);
        }
    }

    /**
     * Same lazy pattern as decryptString with a different XOR constant; NoPadding makes the
     * plaintext exactly one eight-byte block, joined big-endian.
     */
    private static long decryptLong(int id, long key) {
        int index = id ^ (int) (key & 0x7fffL) ^ 0x2e83;
        if (DECRYPTED_LONGS[index] == null) {
            byte[] keyBytes = {};
            long encrypted = ENCRYPTED_LONGS[index];
            byte[] input = {};
            Long threadId = Thread.currentThread().getId();
            Object[] cipherState = (Object[]) LONG_CIPHERS.get(threadId);
            byte[] plain;
            try {
                if (cipherState == null) {
                    cipherState = new Object[3];
                    cipherState[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    cipherState[1] = SecretKeyFactory.getInstance("DES");
                    cipherState[2] = new IvParameterSpec(new byte[8]);
                    LONG_CIPHERS.put(threadId, cipherState);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(spec);
                Cipher cipher = (Cipher) cipherState[0];
                cipher.init(2, secretKey, (IvParameterSpec) cipherState[2]);
                plain = cipher.doFinal(input);
            } catch (Exception ex) {
                throw new RuntimeException("", ex);
            }
            long value = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40 | (plain[3] & 0xffL) << 32
                    | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16 | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
            DECRYPTED_LONGS[index] = value;
        }
        return DECRYPTED_LONGS[index];
    }

    // Resolves the long once, then pins the call site to the constant.
    private static long linkLong(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        long value = decryptLong(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // MethodHandles.constant takes the value as an Object, hence the boxing; the handle still
        // returns a primitive long.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(long.class, Long.valueOf(value)), 0, int.class,
                long.class));
        return value;
    }

    /**
     * Mirrors bootstrapString, with longLinker as the first target so the site returns a long.
     */
    private static CallSite bootstrapLong(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(longLinker()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), ex);
        }
    }

    /**
     * T is inferred as RuntimeException at call sites, so checked exceptions escape without a
     * throws clause; the return type lets callers write throw sneakyThrow(...) to end a path.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 of Linkage. The first call builds the call site through the long bootstrap and stores
     * it, and a LinkageError is stored too, so later calls rethrow it. invokeExact needs the exact
     * (int, long)long shape, which the literal arguments and the cast supply.
     */
    private static long intervalValue(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(longBootstrap(), MethodHandles.lookup(), "", longSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by every long helper; a reflective failure is
     * turned into a LinkageError so it can be cached like the others.
     */
    private static MethodHandle longBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(LagSampler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The classic bootstrap shape (Lookup, String, MethodType) returning CallSite, which
     * Linkage.site calls with those three arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Matches the (int id, long key) arguments every long helper passes to invokeExact.
     */
    private static MethodType longSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(long.class, parameters);
    }

    /**
     * Slot 2; used by start for the warning when compareAndSet finds the flag already set.
     */
    private static String alreadyRunningMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    /**
     * Slot 3 holds the bootstrap handle shared by every string helper.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(LagSampler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 4; logged by start before the executor is built.
     */
    private static String startingMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    /**
     * Slot 5; the format passed to ThreadFactoryBuilder for the sampler thread name.
     */
    private static String threadNameFormat(int id, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    /**
     * Slot 6; supplies the elapsed time when the measured difference is not positive.
     */
    private static long fallbackElapsed(int id, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(longBootstrap(), MethodHandles.lookup(), "", longSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 7; logged at SEVERE with the exception when a sample run fails.
     */
    private static String sampleFailedMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8; the fixed-rate period in milliseconds for the sampler task.
     */
    private static long periodMillis(int id, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(longBootstrap(), MethodHandles.lookup(), "", longSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 9; logged by start after the task is scheduled.
     */
    private static String startedMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 10; used by stop when the running flag was already clear.
     */
    private static String notRunningMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 11; logged by stop after it wins the running flag transition.
     */
    private static String stoppingMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 12; logged before shutdownNow when the one-second wait runs out.
     */
    private static String forcingShutdownMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 13; logged when the wait for termination is interrupted.
     */
    private static String interruptedMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 14; logged at the end of stop after the executor field is cleared.
     */
    private static String stoppedMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 15; its lookup type matches linkString's parameters and Object return, which the
     * bootstrap wraps with asCollector.
     */
    private static MethodHandle stringLinker() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, MethodHandles.lookup().findStatic(LagSampler.class, "", stringLinkerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(15, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringLinkerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 16; the same lookup shape as stringLinker but returning long, matching linkLong.
     */
    private static MethodHandle longLinker() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, MethodHandles.lookup().findStatic(LagSampler.class, "", longLinkerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(16, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType longLinkerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(long.class, parameters);
    }

    // Lazily resolved call sites and handles, cached per slot.
    private static final class Linkage {
        /**
         * Seventeen slots, 0 to 16, one per helper above; a null slot means it is not resolved
         * yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first racing thread store its entry; losers read back the
         * winner's entry, so all callers share one call site per slot.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every access, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments holds (lookup, name, type); the result must be a CallSite whose target type
         * equals the requested type. Errors pass through, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Rejects bootstrap handles with fewer than two parameters or without a Lookup first, then
         * casts the bootstrap result to the class in arguments[2] through an identity handle.
         */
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
         * Turns reflective exceptions into the matching LinkageError subclass, with
         * IncompatibleClassChangeError as the default, and keeps the underlying cause for
         * diagnosis.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as sneakyThrow, used by the helpers so failures from
         * invokeExact keep their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
