/*
 * Watches the Netty event-loop threads that serve joined players and writes a thread dump through
 * the plugin's logger when one of them stops advancing its heartbeat. Each join submits a task to
 * the player's channel event loop; that task records the loop thread's id and name on the single
 * scheduler thread and starts a 1 ms repeating task on the loop that stamps the time of its last
 * run. A repeating check on the same scheduler compares each stamp with the configured stall limit
 * and report cooldown, then logs a header, thread details, monitors, synchronizers and stack
 * frames for every stalled thread it reports. Log texts and several long constants come from
 * DES-encrypted tables, decrypted at class load or on first use, and each is then bound as a
 * constant into a mutable call site. A static guard value switches between the full behaviour and
 * a reduced one, and the public methods expect scheduleChecks after construction and stop at
 * shutdown.
 */
package it.jalvedex.anticheat;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.channel.Channel;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Registered as a Bukkit listener by scheduleChecks, so onJoin only starts receiving events once
 * the periodic check has been scheduled.
 */
public class ThreadWatcher implements Listener {

    /**
     * Plugin context that supplies the config holder, the logger (getReloadHandler) and the Bukkit
     * plugin used for listener registration.
     */
    private final LpxPluginImpl context;
    /**
     * Config root that is read again on every check, so watchdog settings other than the check
     * interval apply from the next run.
     */
    private final PluginCore config;
    /**
     * One thread runs both the periodic check and every map registration from registerChannel, so
     * threadStates is only changed on that thread.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Keyed by the id of an event-loop thread; holds one state per loop thread, however many
     * channels share that loop.
     */
    private final Map<Long, ContainerState> threadStates;
    /**
     * Futures of the 1 ms heartbeat tasks: entries are added on the scheduler thread, and stop
     * iterates the list from the thread that calls it.
     */
    private final List<Future<?>> heartbeats = new CopyOnWriteArrayList<>();
    /**
     * Start of the wait before checks begin; it holds a constant from longSite5 until the first
     * join replaces it, as done in onJoin.
     */
    private long lastJoinTime;
    
    /**
     * The passed key is XORed with CallSiteRuntime_key, and each call-site lookup below then XORs
     * its own constant into it to form the seed.
     */
    public ThreadWatcher(long key, LpxPluginImpl pluginContext) {
        key = CallSiteRuntime_key ^ key;
        // The scheduler's single thread is named from a format string taken from a string call
        // site.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat(stringSite0(4683, 0x3e0a7262b8e3f733L ^ key)).build());
        // Read once here; 44 after class load unless setGuard has changed it since.
        int guardValue = getGuard();
        this.threadStates = new HashMap<>();
        this.lastJoinTime = longSite5(5798, 0x16d44f50629a6718L ^ key);
        this.context = pluginContext;
        this.config = context.getConfigHolder(new Object[0]);
        // With a zero guard, PacketWrapper.JJ is called with a three-slot array whose entries are
        // all null.
        if (guardValue == 0) {
            PacketWrapper.JJ(new String[3]);
        }
    }

    /**
     * args[0] must be a boxed Long key; anything else fails the cast, and a null element fails the
     * unboxing with a NullPointerException.
     */
    public void scheduleChecks(Object[] args) {
        long key = (Long) args[0];
        key = CallSiteRuntime_key ^ key;
        // Taken before scheduling so that the guard update at the end of the method is based on
        // the value the guard had on entry.
        int inverted = invertedGuard();
        // k1 seeds the call sites used inside the check; k2 and k3 are XOR offsets of it, with k2
        // passed to dumpThreadInfo and k3 passed with each log entry.
        long k1 = CallSiteRuntime_key ^ 0x4e1ce606681L;

        long k2 = k1 ^ 0x520c8728f536L;

        long k3 = k1 ^ 0x1c2d967d6ffcL;

        // The check interval serves as both the initial delay and the period, in milliseconds, and
        // it is read only once, here.
        this.scheduler.scheduleAtFixedRate(() -> {
            // Read on every run, so a setGuard call changes how later runs behave.
            int guardValue = getGuard();
            // When the watchdog is disabled the run does nothing and keeps no state, so enabling
            // it again takes effect on the next tick.
            if(config.getPacketHandler(new Object[0]).getWatchdogSettings(new Object[0]).isEnabled(new Object[0])) {
                long now = System.currentTimeMillis();
                // Waits until a constant time has passed since lastJoinTime: with a constant of
                // 5000 and a join at t=1000, threads are first examined at t>=6000.
                if (now - lastJoinTime >= longSite6(29097, 0x18154124776197c4L ^ k1)) {
                    for (Map.Entry<Long, ContainerState> entry : threadStates.entrySet()) {
                        ContainerState state = entry.getValue();
                        // delta is the time since the heartbeat last ran on that loop; deltaOther
                        // is the time since this thread was last reported.
                        long delta = now - state.lastInteract;
                        // Example: with a stall limit of 1000 and a cooldown of 60000, a thread
                        // whose heartbeat is 1500 ms old and whose last report is 70000 ms old is
                        // reported; one reported 30000 ms ago is skipped.
                        long deltaOther = now - state.lastOther;
                        // with a zero guard only the stall time is compared
                        if (delta > this.config.getPacketHandler(new Object[0]).getWatchdogSettings(new Object[0]).getMaxStallMillis(new Object[0])
                                && (guardValue == 0 || deltaOther > this.config.getPacketHandler(new Object[0]).getWatchdogSettings(new Object[0]).getReportCooldown(new Object[0]))){
                            // Every dump line below goes through this logger as an Object[]
                            // holding a text supplier and the key k3.
                            PacketLogger logger = this.context.getReloadHandler(new Object[0]);
                            // Requests locked monitors and synchronizers with a stack depth of
                            // stackDepth (cast to int), since dumpThreadInfo prints both.
                            ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(new long[]{entry.getKey()}, true, true, (int) stackDepth)[0];
                            StackTraceElement[] stack = info.getStackTrace();
                            // With a nonzero guard, a frame whose text contains the marker string
                            // ends the whole run through return, so the remaining threads are not
                            // checked and lastOther stays unchanged.
                            if (guardValue != 0) {
                                for(StackTraceElement frame : stack) {
                                    if (frame.toString().contains(stringSite7(26873, 0x8ffae93909d1a5aL ^ k1))){
                                        return;
                                    }
                                }
                            }
                            // The supplier builds its text when it is called, from the stall limit
                            // read at that moment and the delta captured when the entry was
                            // created.
                            logger.dispatchLog(new Object[] {(Supplier<String>) () ->{final long k = CallSiteRuntime_key ^ 0x4cd3293a6683L; final long val = config.getPacketHandler(new Object[0]).getWatchdogSettings(new Object[0]).getMaxStallMillis(new Object[0]); final long delta1 = delta; return stringSite8(12088, 0x16045b687310dd96L ^ k) + val + stringSite9(15678, 0x5e86b9121b2acf97L ^ k) + delta1 + stringSite10(11428, 0x761209e14b85de00L ^ k);}, k3});
                            // info is copied into a final local so the lambda can capture it; the
                            // line holds the thread's name, id, suspended flag, in-native flag and
                            // state.
                            final ThreadInfo info1 = info; logger.dispatchLog(new Object[] {(Supplier<String>) () ->{final long k = CallSiteRuntime_key ^ 0x5e5e05ae856cL; final String tname = info1.getThreadName(); final long id = info1.getThreadId(); final boolean suspended = info1.isSuspended(); final boolean inNative = info1.isInNative(); final Thread.State state1 = info1.getThreadState(); return stringSite11(1070, 0x1f5dce9e99a9567L ^ k) + tname + stringSite12(7372, 0xb97a2a40a708d8fL ^ k) + id + stringSite13(13384, 0x2014f3db6ecd2502L ^ k) + suspended + stringSite14(19853, 0x58902eb990f8dcc1L ^ k) + inNative + stringSite15(25802, 0x6833e9e0e9b17588L ^ k) + state1;}, k3});
                            // Two fixed header lines follow, each built from one string call site
                            // with its own key.
                            logger.dispatchLog(new Object[] {(Supplier<String>) () ->{final long k = CallSiteRuntime_key ^ 0x7db8daee6c6eL; return stringSite16(21265, 0x723bd82c895aab57L ^ k);}, k3});
                            logger.dispatchLog(new Object[] {(Supplier<String>) () ->{final long k = CallSiteRuntime_key ^ 0x16f54e679ddL; return stringSite17(25346, 0x631da89d12d80efeL ^ k);}, k3});

                            // Writes monitors, synchronizers and frames between the header and the
                            // closing line.
                            dumpThreadInfo(info, k2, stack, logger);
                            logger.dispatchLog(new Object[] {(Supplier<String>) () ->{final long k = CallSiteRuntime_key ^ 0x6723f9a582e1L; return stringSite18(19045, 0x5e8213eddbba5ca0L ^ k);}, k3});
                            // Starts the report cooldown, so the same thread is not reported again
                            // until deltaOther exceeds the cooldown.
                            state.lastOther = now;
                        }
                        // with a zero guard only the first thread is looked at
                        if (guardValue == 0) {
                            return;
                        }
                    }
                }
            }
        }, this.config.getPacketHandler(new Object[0]).getWatchdogSettings(new Object[0]).getCheckInterval(new Object[0]), this.config.getPacketHandler(new Object[0]).getWatchdogSettings(new Object[0]).getCheckInterval(new Object[0]), TimeUnit.MILLISECONDS);

        // Listener registration comes after the check is scheduled, so a join can only arrive once
        // the check exists.
        this.context.getPlugin().getServer().getPluginManager().registerEvents(this, this.context.getPlugin());
        // When PacketWrapper.TY() returns null the guard becomes inverted+1, which is nonzero
        // either way: 82 if the guard was zero on entry, 1 otherwise.
        if (PacketWrapper.TY() == null) {
            setGuard(inverted + 1);
        }
    }

    /**
     * Bukkit calls this for each join; besides starting the join wait, it hands the player's
     * channel to registerChannel.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Key for the call site that yields the initial lastJoinTime constant.
        long k2 = CallSiteRuntime_key ^ 0x17b3201e1c46L;

        // Only while the guard is nonzero, and only while lastJoinTime still holds its initial
        // constant, so the first join fixes the start of the wait and later joins leave it
        // unchanged.
        if(invertedGuard() == 0 && this.lastJoinTime == longSite19(18795, 0x1c88a6562b155c3L ^ k2)) this.lastJoinTime = System.currentTimeMillis();
        // PacketEvents returns the player's channel as an Object; it is cast to a Netty Channel
        // for registerChannel.
        Channel channel = (Channel) PacketEvents.getAPI().getPlayerManager().getUser(event.getPlayer()).getChannel();
        this.registerChannel(new Object[] {channel});
    }

    /**
     * The view is backed by the live map rather than being a copy, so threads registered later
     * show up in it.
     */
    @NotNull
    public Collection<ContainerState> getThreads(Object[] args) {
        return Collections.unmodifiableCollection(threadStates.values());
    }

    /**
     * args[0] must be a Netty Channel; the registration itself runs later on two other threads.
     */
    public void registerChannel(Object[] args) {
        Channel channel = (Channel) args[0];
        // Running on the channel's event loop is how the loop thread's own name and id are
        // captured.
        channel.eventLoop().submit(() -> {
            final String threadName = Thread.currentThread().getName();
            final long threadId = Thread.currentThread().getId();
            // Moves the map change onto the scheduler thread, the one the check also runs on.
            scheduler.execute(() ->
                    threadStates.computeIfAbsent(threadId, id -> {
                        // computeIfAbsent by thread id makes a second channel on the same loop
                        // reuse the existing state and start no further heartbeat.
                        ContainerState state = new ContainerState(threadName);
                        // The stamp is set before the heartbeat starts so that a new entry is not
                        // stalled on its first check.
                        state.lastInteract = System.currentTimeMillis();
                        // The heartbeat runs on the loop itself every 1 ms; a blocked loop stops
                        // refreshing lastInteract, and that growing delta is what the check
                        // detects.
                        heartbeats.add(channel.eventLoop().scheduleAtFixedRate(
                                () -> state.lastInteract = System.currentTimeMillis(),
                                1, 1, TimeUnit.MILLISECONDS
                        ));
                        return state;
                    })
            );
        });
    }

    // Stops the repeating check and the threads' heartbeats, when the plugin is disabled
    public void stop(Object[] args) {
        // shutdownNow interrupts a check that is running and drops registrations still queued on
        // the scheduler.
        this.scheduler.shutdownNow();
        // cancel(false) stops future runs of each heartbeat without interrupting one in progress.
        this.heartbeats.forEach(heartbeat -> heartbeat.cancel(false));
    }

    /**
     * Writes the lock and stack part of a report: locked monitors with their frames, locked
     * synchronizers, a separator line, then the stack frames.
     */
    private void dumpThreadInfo(ThreadInfo info, long key, StackTraceElement[] stack, PacketLogger logger) {
        // The caller's k2 is XORed again with CallSiteRuntime_key, and k is the key passed with
        // each entry this method logs.
        key = CallSiteRuntime_key ^ key;
        long k = key ^ 0x20dbe0f6a965L;
        // nonzero only when the guard is zero, which shortens the dump
        int inverted = invertedGuard();
        boolean printSynchronizers;

        // Guard nonzero (inverted 0): all locked monitors are listed, and synchronizers are
        // printed only if there are any.
        if (inverted == 0) {
            if (info.getLockedMonitors().length != 0) {
                logger.dispatchLog(new Object[] {(Supplier<String>) () ->{final long k1 = CallSiteRuntime_key ^ 0x2771c907fbbbL; return stringSite20(18827, 0x6d9e1ee9c846261cL ^ k1);}, k});
                for (MonitorInfo monitor : info.getLockedMonitors()) {
                    logger.dispatchLog(new Object[] {(Supplier<String>) () -> {
                        final long k0 = CallSiteRuntime_key ^ 0x7132412eb7fL;

                        StackTraceElement lockedStackFrame = monitor.getLockedStackFrame();
                        return stringSite21(19782, 0x4b9276863693b212L ^ k0) + lockedStackFrame;
                    }, k});
                }
            }
            printSynchronizers = info.getLockedSynchronizers().length != 0;
        } else {
            // Guard zero: whether to print synchronizers is decided by the monitor count instead,
            // and monitors are not listed.
            printSynchronizers = info.getLockedMonitors().length != 0;
        }

        // The separator is skipped only in the guard-zero path once a synchronizer has been
        // printed.
        boolean printFooter = true;
        if (printSynchronizers) {
            logger.dispatchLog(new Object[] {(Supplier<String>) () ->{final long k1 = CallSiteRuntime_key ^ 0x1ceb694817a9L; return stringSite22(31864, 0x70c521198ff5fff2L ^ k1);}, k});
            for (LockInfo lockInfo : info.getLockedSynchronizers()) {
                logger.dispatchLog(new Object[] {(Supplier<String>) () -> {
                    final long k1 = CallSiteRuntime_key ^ 0x5b4ea10eaaf1L;
                    String description = lockInfo.toString();
                    return stringSite23(5897, 0x7eff985b07b1a9c5L ^ k1) + description;
                }, k});
                // With a zero guard only the first synchronizer is printed.
                if (inverted != 0) {
                    printFooter = false;
                    break;
                }
            }
        }
        if (printFooter) {
            logger.dispatchLog(new Object[] {(Supplier<String>) () ->{final long k1 = CallSiteRuntime_key ^ 0x4f79b9fd6372L; return stringSite24(29100, 0x3db79ad54d5506e2L ^ k1);}, k});
        }
        // Frames come from the array captured by the caller, so their number is at most
        // stackDepth.
        for (StackTraceElement frame : stack){
            logger.dispatchLog(new Object[] {(Supplier<String>) () -> {
                final long k3 = CallSiteRuntime_key ^ 0x302cb71972d4L;
                return stringSite25(14591, 0x418eba81fe8bde14L ^ k3) + frame;
            }, k});
            // With a zero guard only the top frame is printed.
            if (inverted != 0) {
                break;
            }
        }
    }

    /**
     * The guard is static, so a change affects every instance and every later scheduled run.
     */
    public static void setGuard(int value) {
        guard = value;
    }

    public static int getGuard() {
        return guard;
    }

    /**
     * Maps a zero guard to 81 and any other value to 0; for example the load-time value 44 gives
     * 0.
     */
    public static int invertedGuard() {
        return getGuard() == 0 ? 81 : 0;
    }

    /**
     * Filled once by the static block; decryptString decrypts its entries again with per-call
     * keys.
     */
    private static final String[] stringTable;
    /**
     * Set to 44 at class load, and changed afterwards only through setGuard.
     */
    private static int guard;

    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences into chars; the array is sized by byte count
     * because no sequence yields more chars than bytes. Example: bytes C3 A9 give (0x03<<6)|0x29 =
     * 0xE9.
     */
    private static String decodeUtf8(byte[] data) {
        int length = data.length;
        int pos = 0;
        char[] chars = new char[length];
        for (int i = 0; i < length; ) {
            int v = data[i] & 0xFF;
            // Lead bytes below 192 are copied as one char, including 128-191, which UTF-8 uses
            // only as continuation bytes.
            if (v < 192) {
                chars[pos++] = (char) v;
            } else if (v < 224) {
                chars[pos++] = (char) ((v & 0x1F) << 6 | data[++i] & 0x3F);
            } else if (i < length - 2) {
                chars[pos++] = (char) ((v & 0x0F) << 12 | (data[++i] & 0x3F) << 6 | data[++i] & 0x3F);
            }
            i++;
        }
        return new String(chars, 0, pos);
    }

    /**
     * Base key that is XORed into every derived key in the class.
     */
    private static final long CallSiteRuntime_key = 122024074884015L;

    // Decrypts the string table, the stack depth and the long table once at class load.
    static {
        // Any failure here propagates unwrapped through rethrow and stops the class from
        // initialising.
        try {
            long key = CallSiteRuntime_key ^ 0x38d995fdb43dL;
            // The guard is set first, so every instance sees 44 until setGuard is called.
            setGuard(44);
            // The long key is split big-endian into eight bytes: 0x0102030405060708 gives bytes 01
            // through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) ((key << (k * 8)) >>> 56);
            }
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");

            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // DES in CBC mode with PKCS5 padding and an all-zero IV; each piece is decrypted on
            // its own, so the chaining restarts every time.
            stringCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // each blob holds pieces prefixed by their length; the first piece's length is given here
            String[] blobs = {"", ""};
            // 'X' is 88, so the first piece of blob 0 has 88 chars, and the first piece of blob 1
            // has 16.
            int[] firstLengths = {'X', 16};
            // 19 slots, matching stringCache and the string table size that decryptString relies
            // on.
            String[] decoded = new String[19];
            int count = 0;
            for (int part = 0; part < blobs.length; part++) {
                String blob = blobs[part];
                int pieceLength = firstLengths[part];
                int pos = 0;
                while (true) {
                    // After each piece the next char gives the length of the following piece, and
                    // the loop ends when the position reaches the blob's end.
                    String piece = blob.substring(pos, pos + pieceLength);
                    // ISO-8859-1 turns each char 0-255 into exactly one byte, so the ciphertext
                    // bytes are recovered as written; intern shares equal results.
                    decoded[count++] = decodeUtf8(stringCipher.doFinal(piece.getBytes("ISO-8859-1"))).intern();
                    pos += pieceLength;
                    if (pos >= blob.length()) {
                        break;
                    }
                    pieceLength = blob.charAt(pos++);
                }
            }
            stringTable = decoded;

            // NoPadding because the plaintext is exactly one 8-byte block, which is read
            // big-endian into stackDepth.
            Cipher depthCipher = Cipher.getInstance("DES/CBC/NoPadding");
            depthCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            byte[] depth = depthCipher.doFinal(new byte[] {});
            stackDepth = ((depth[0] & 0xFFL) << 56) | ((depth[1] & 0xFFL) << 48) | ((depth[2] & 0xFFL) << 40) | ((depth[3] & 0xFFL) << 32) |
                         ((depth[4] & 0xFFL) << 24) | ((depth[5] & 0xFFL) << 16) | ((depth[6] & 0xFFL) << 8) | (depth[7] & 0xFFL);

            Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
            longCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Three long values, which is also the size of keyCache that decryptLong indexes.
            long[] values = new long[3];
            String longBlob = "";
            int index = 0;
            int pos = 0;
            do {
                // The blob is read eight chars at a time, one DES block per long.
                byte[] block = longBlob.substring(pos, pos + 8).getBytes("ISO-8859-1");
                pos += 8;
                byte[] plain = longCipher.doFinal(new byte[] {});
                values[index++] = ((plain[0] & 0xFFL) << 56) | ((plain[1] & 0xFFL) << 48) | ((plain[2] & 0xFFL) << 40) | ((plain[3] & 0xFFL) << 32) |
                                  ((plain[4] & 0xFFL) << 24) | ((plain[5] & 0xFFL) << 16) | ((plain[6] & 0xFFL) << 8) | (plain[7] & 0xFFL);
            } while (pos < longBlob.length());
            keys = values;
        } catch (Throwable t) {
            // rethrow lets checked exceptions through without declaring or wrapping them.
            throw rethrow(t);
        }
    }

    /**
     * Returns the cached string if there is one; otherwise decrypts the table entry at the derived
     * index using a key built from the call's seed.
     */
    private static String decryptString(int index, long key) {
        try {
            // The index mixes a constant, the site id and the low 15 bits of the key; for example
            // id 0x2782 with low bits 5 gives 5. It must fall within 0..18.
            final int cacheIndex = 0x2782 ^ index ^ (int) (key & 0x7FFF);
            if (stringCache[cacheIndex] != null) {
                return stringCache[cacheIndex];
            }
            Object[] instances;
            try {
                // Cipher objects are kept per thread id, so two threads decrypting at once do not
                // share one Cipher.
                instances = (Object[]) cipherCache.get(Thread.currentThread().getId());
                if (instances == null) {
                    instances = new Object[] {
                            Cipher.getInstance("DES/CBC/PKCS5Padding"),
                            SecretKeyFactory.getInstance("DES"),
                            new IvParameterSpec(new byte[8])
                    };
                    cipherCache.put(Thread.currentThread().getId(), instances);
                }
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // Same big-endian byte split as in the static block.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) ((key << (k * 8)) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey keyObj = ((SecretKeyFactory) instances[1]).generateSecret(keySpec);
            ((Cipher) instances[0]).init(Cipher.DECRYPT_MODE, keyObj, (IvParameterSpec) instances[2]);
            // The source is the table entry decoded at class load, turned back into raw bytes with
            // ISO-8859-1.
            byte[] encrypted = stringTable[cacheIndex].getBytes("ISO-8859-1");
            byte[] decrypted = ((Cipher) instances[0]).doFinal(encrypted);
            stringCache[cacheIndex] = decodeUtf8(decrypted);
            return stringCache[cacheIndex];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * Filled lazily by decryptString; a given index is decrypted at most once per thread until its
     * result is stored.
     */
    private static final String[] stringCache = new String[19];
    private static final Map cipherCache = new HashMap(13);

    /**
     * After decrypting once, it replaces the site's target with a constant that ignores both
     * arguments, so later calls through the site return the same string without decrypting.
     */
    private static Object bootstrapString(MethodHandles.Lookup caller, MutableCallSite site, String name, Object[] data) {
        int index = ((Integer) data[0]).intValue();
        long key = ((Long) data[1]).longValue();
        String result = decryptString(index, key);
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, result), 0, int.class, long.class));
        return result;
    }

    /**
     * The site's first target collects (id, seed) into an Object[] and calls the string bootstrap
     * with the lookup, the site and idx bound in front; explicitCastArguments adapts its Object
     * result to the site type.
     */
    private static CallSite bootstrapStringSite(MethodHandles.Lookup lookup, String idx, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = stringBootstrapHandle();
            target = target.asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, site, idx);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + idx + " : " + type.toString(), e);
        }
        return site;
    }
    /**
     * Maximum stack depth requested for each thread dump.
     */
    private static final long stackDepth;

    /**
     * Long counterpart of decryptString, using a different index constant and a per-thread
     * NoPadding cipher, with results cached in keyCache.
     */
    private static long decryptLong(int index, long key) {
        // The derived index must fall within 0..2, since keyCache and keys each hold three
        // entries.
        int cacheIndex = 0x3341 ^ index ^ (int) (key & 0x7FFF);
        if (keyCache[cacheIndex] != null) return keyCache[cacheIndex];
        byte[] keyBytes = {};
        long k = keys[cacheIndex];
        byte[] ct = {};
        Object[] instances = (Object[]) keyCipherCache.get(Thread.currentThread().getId());
        byte[] result;
        try {
            if (instances == null) {
                instances = new Object[] {
                    Cipher.getInstance("DES/CBC/NoPadding"),
                    SecretKeyFactory.getInstance("DES"),
                    new IvParameterSpec(new byte[8])
                };
                keyCipherCache.put(Thread.currentThread().getId(), instances);
            }
            DESKeySpec ks = new DESKeySpec(keyBytes);
            SecretKey kk = ((SecretKeyFactory) instances[1]).generateSecret(ks);
            Cipher c = (Cipher) instances[0];
            c.init(Cipher.DECRYPT_MODE, kk, (IvParameterSpec) instances[2]);
            result = c.doFinal(ct);
        } catch (Exception e) {
            throw new RuntimeException("", e);
        }
        // The eight plaintext bytes are read big-endian into one long.
        long val = ((result[0] & 0xFFL) << 56) | ((result[1] & 0xFFL) << 48) | ((result[2] & 0xFFL) << 40) | ((result[3] & 0xFFL) << 32) |
                   ((result[4] & 0xFFL) << 24) | ((result[5] & 0xFFL) << 16) | ((result[6] & 0xFFL) << 8) | (result[7] & 0xFFL);
        keyCache[cacheIndex] = val;
        return keyCache[cacheIndex];
    }
    /**
     * Three longs decrypted at class load.
     */
    private static final long[] keys;
    private static final Long[] keyCache = new Long[3];
    private static final Map keyCipherCache = new HashMap(13);

    /**
     * Same rebinding as bootstrapString, but to a long constant.
     */
    private static long bootstrapLong(MethodHandles.Lookup caller, MutableCallSite site, String name, Object[] data) {
        int index = ((Integer) data[0]).intValue();
        long key = ((Long) data[1]).longValue();
        long result = decryptLong(index, key);
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(long.class, result), 0, int.class, long.class));
        return result;
    }

    /**
     * Same construction as bootstrapStringSite, with the long bootstrap handle.
     */
    private static CallSite bootstrapLongSite(MethodHandles.Lookup lookup, String idx, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = longBootstrapHandle();
            target = target.asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, site, idx);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + idx + " : " + type.toString(), e);
        }
        return site;
    }

    /**
     * Erasure makes the cast to T a no-op, so any Throwable is thrown as-is; the return type lets
     * callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 once; a LinkageError from linking is stored, so each later call rethrows that
     * same error instead of linking again. invokeExact needs the exact (int, long) to String type.
     */
    private static String stringSite0(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the handle of the static site-creating method with the bootstrapSiteType
     * signature; a reflective failure is turned into a LinkageError and stored.
     */
    private static MethodHandle stringSiteBootstrapHandle()  {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ThreadWatcher.class, "", bootstrapSiteType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Signature (Lookup, String, MethodType) to CallSite, which CallSiteLinkage.site later checks
     * against args[2].
     */
    private static MethodType bootstrapSiteType() {
        Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * Type of every string site: (int id, long seed) to String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] params = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, params);
    }

    /**
     * Cell 2; yields the initial lastJoinTime constant.
     */
    private static long longSite5(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(longSiteBootstrapHandle(), MethodHandles.lookup(), "", longSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (long) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 3; long counterpart of stringSiteBootstrapHandle.
     */
    private static MethodHandle longSiteBootstrapHandle()  {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(ThreadWatcher.class, "", bootstrapSiteType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Type of every long site: (int id, long seed) to long.
     */
    private static MethodType longSiteType() {
        Class<?>[] params = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(long.class, params);
    }

    /**
     * Cell 4; yields the wait measured from lastJoinTime before threads are checked.
     */
    private static long longSite6(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(longSiteBootstrapHandle(), MethodHandles.lookup(), "", longSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (long) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 5; yields the marker text searched for in stack frames.
     */
    private static String stringSite7(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 6; from here through stringSite25 each string site owns its own cell, in order up to
     * cell 23.
     */
    private static String stringSite8(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 7; text between the stall limit and the delta in the first report line.
     */
    private static String stringSite9(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 8; text ending the first report line.
     */
    private static String stringSite10(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 9; these sites up to stringSite15 supply the labels around the name, id, suspended,
     * in-native and state values.
     */
    private static String stringSite11(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite12(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite13(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite14(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite15(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 14; first fixed header line.
     */
    private static String stringSite16(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 15; second fixed header line.
     */
    private static String stringSite17(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 16; closing line of a report.
     */
    private static String stringSite18(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 17; the constant onJoin compares lastJoinTime against, so the join wait starts only
     * once.
     */
    private static long longSite19(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(longSiteBootstrapHandle(), MethodHandles.lookup(), "", longSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(17, null, e);
            }
        }
        try {
            return (long) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 18; heading written before the locked monitors.
     */
    private static String stringSite20(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 19; prefix for each locked monitor's frame.
     */
    private static String stringSite21(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 20; heading written before the synchronizers.
     */
    private static String stringSite22(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(20, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 21; prefix for each synchronizer.
     */
    private static String stringSite23(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(21, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 22; separator line written before the stack frames.
     */
    private static String stringSite24(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(22, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 23; prefix for each stack frame.
     */
    private static String stringSite25(int id, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(23, CallSiteLinkage.site(stringSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 24; handle that bootstrapStringSite binds into each new string site.
     */
    private static MethodHandle stringBootstrapHandle()  {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(24, MethodHandles.lookup().findStatic(ThreadWatcher.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(24, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(24, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * (Lookup, MutableCallSite, String, Object[]) to Object, the signature bootstrapString is
     * looked up by.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class };
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Cell 25; handle that bootstrapLongSite binds into each new long site.
     */
    private static MethodHandle longBootstrapHandle()  {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(25, MethodHandles.lookup().findStatic(ThreadWatcher.class, "", longBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(25, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(25, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType longBootstrapType() {
        Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class };
        return MethodType.methodType(long.class, params);
    }

    /**
     * Holds, per cell, either the linked object or the LinkageError that linking raised, so each
     * cell's outcome is fixed after the first attempt.
     */
    private static final class CallSiteLinkage {
        /**
         * 26 cells, indexed 0 to 25 by the site and handle methods above.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(26);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first value stored; when two threads link the same cell at once,
         * both get back the object that won.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every access, so a cell whose linking failed keeps failing
         * the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type); the bootstrap's result must be a CallSite whose target
         * type equals args[2], and any non-Error throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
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
         * Accepts only bootstraps taking at least two parameters with a Lookup first, and passes
         * the result through an identity handle of the class in args[2] as a type check.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective failure into the matching LinkageError, keeping an existing
         * LinkageError cause; since the checks run in order, the last matching type decides the
         * result.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked throw as rethrow, used to pass site failures through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
