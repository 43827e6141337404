/*
 * Formats each received packet into one log line and sends it to the plugin's console logger, a
 * file logger, or both, using a single background thread for console output. A static initializer
 * runs DES decryption to fill a string table, a long table and a shutdown timeout. Instance
 * methods get their string and int constants through lazily linked mutable call sites; each site
 * decrypts its value once and then replaces its own target with a constant. logReceivedPacket
 * builds the message and passes it to dispatchLog, which picks outputs from the configured
 * destination, the seed's sign and the shared string table. shutdownAndAwait stops the executor.
 * Every public method takes its arguments packed in an Object array, including a long seed that is
 * XORed with the class key before use.
 */
package it.jalvedex.anticheat;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import it.jalvedex.lpx.api.protocol.ReceivedPacket;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All instances share the static tables, caches and call-site cells; each instance owns only its
 * plugin reference and its executor.
 */
public class PacketLogger {

    /**
     * Assigned once in the static initializer from the int call site in cell slot 0; the local
     * variable of the same name in logReceivedPacket shadows it.
     */
    private static final int cacheLimit;
    /**
     * Source of the configured log destination, the console logger and the shutdown handler's file
     * logger.
     */
    private final LpxPluginImpl plugin;
    /**
     * Runs console log tasks on one daemon thread; created in the constructor and stopped by
     * shutdownAndAwait.
     */
    private final ExecutorService executor;

    /**
     * Shared by all instances and used as a switch: dispatchLog and shutdownAndAwait take
     * different branches depending on whether it is null. The static initializer clears it, and
     * logReceivedPacket may set it to a one-element array.
     */
    private static String[] stringTable;
    public static void setStringTable(String[] table)
    { stringTable = table; }
    public static String[] getStringTable()
    { return stringTable; }

    /**
     * XORed into every seed passed to the constructor and the public methods, and combined with a
     * constant to give the static initializer's DES seed.
     */
    private static final long key = 84546303573527L;
    /**
     * Holds the chunks produced by the static initializer's first decryption, as ISO-8859-1
     * strings so that each char carries one raw byte; decryptString decrypts a chunk a second
     * time.
     */
    private static final String[] encryptedStrings;
    /**
     * Plain strings cached at the same index as their chunk; a slot stays null until that index is
     * first requested.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to {Cipher, SecretKeyFactory, zero IV}; a Cipher keeps state between init
     * and doFinal, so each thread gets its own.
     */
    private static final Map pkcs5CipherByThread;
    private static final Map noPaddingCipherByThread;
    /**
     * Decrypted ints cached by index, each null until first requested; sized to match longTable.
     */
    private static final Integer[] intCache;
    private static final long[] longTable;
    /**
     * Number of seconds shutdownAndAwait waits for queued log tasks to finish.
     */
    private static final long shutdownTimeout;

    // decodes the string table, the number table and the shutdown timeout
    static {
        // Any failure here is rethrown unchecked; the JVM then wraps it in
        // ExceptionInInitializerError and the class cannot be used afterwards.
        try {
            pkcs5CipherByThread = new HashMap(13);
            // A single seed serves as the key source for all three ciphers set up in this block.
            long seed = key ^ 0x7ce0c8640d2eL;
            setStringTable(null);
            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory stringKeyFactory = SecretKeyFactory.getInstance("DES");
            // The key is the seed split into bytes, most significant first: shifting left by i*8
            // and then unsigned right by 56 isolates byte i, so seed 0x0102030405060708 gives
            // {1,2,3,4,5,6,7,8}.
            byte[] stringKey = new byte[8];
            stringKey[0] = (byte)(seed >>> 56);
            for (int i = 1; i < 8; i++) {
                stringKey[i] = (byte)(seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero IV of one DES block.
            stringCipher.init(2, stringKeyFactory.generateSecret(new DESKeySpec(stringKey)),
                    new IvParameterSpec(new byte[8]));
            // Five slots, the same size as decryptedStrings, so that string indices line up.
            String[] decoded = new String[5];
            int count = 0;
            String blob = "";
            int blobLength = "".length();
            // Only the first chunk's length comes from here (the char's value is 16); each later
            // chunk is preceded by one char holding its length.
            char chunkLength = '\u0010';
            // Starting at -1 lets the pre-increment at the top land on index 0; after that the
            // increment steps past each length char. Example: the first chunk covers 0..15, its
            // successor's length char sits at 16, and that chunk starts at 17.
            int offset = -1;
            // each chunk is prefixed by its length; a second blob follows the first
            readChunks:
            while (true) {
                offset++;
                String chunk = blob.substring(offset, offset + chunkLength);
                // Phase -1 means the first blob, handled by the default branch; once that blob is
                // used up, the second blob is loaded and phase becomes 0, whose end leaves both
                // loops.
                int phase = -1;
                while (true) {
                    // ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, so the chunk's raw
                    // bytes reach the cipher unchanged.
                    String plain = decodeUtf8(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (phase) {
                        case 0:
                            decoded[count++] = plain;
                            // Breaking out of the switch falls through to the lines below, which
                            // read the next chunk of the same blob without going back to the outer
                            // loop.
                            if ((offset += chunkLength) < blobLength) {
                                chunkLength = blob.charAt(offset);
                                break;
                            }
                            break readChunks;
                        default:
                            decoded[count++] = plain;
                            if ((offset += chunkLength) < blobLength) {
                                chunkLength = blob.charAt(offset);
                                continue readChunks;
                            }
                            // The second blob's first chunk has no length prefix; its length is
                            // set to the value of '(' (40), and offset is reset to -1 for the same
                            // pre-increment as before.
                            blob = "";
                            blobLength = "".length();
                            chunkLength = '(';
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = blob.substring(offset, offset + chunkLength);
                    phase = 0;
                }
            }
            // These first-pass plaintexts become the ciphertexts that decryptString decrypts again
            // with a key derived from each caller's seed.
            encryptedStrings = decoded;
            decryptedStrings = new String[5];
            noPaddingCipherByThread = new HashMap(13);
            // NoPadding requires input whose length is a multiple of 8, which is why the table is
            // read in 8-char groups.
            Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory longKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] longKey = new byte[8];
            longKey[0] = (byte)(seed >>> 56);
            for (int i = 1; i < 8; i++) {
                longKey[i] = (byte)(seed << i * 8 >>> 56);
            }
            longCipher.init(2, longKeyFactory.generateSecret(new DESKeySpec(longKey)),
                    new IvParameterSpec(new byte[8]));
            long[] longs = new long[2];
            int longCount = 0;
            String longBlob = "";
            int longBlobLength = "".length();
            // Each pass takes the next eight chars and reserves the next slot in longs.
            int end = 0;
            do {
                int start = end;
                end += 8;
                byte[] bytes = longBlob.substring(start, end).getBytes("ISO-8859-1");
                int slot = longCount++;
                // Packs eight bytes big-endian: bytes 00 01 02 03 04 05 06 07 become
                // 0x0001020304050607.
                long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                byte[] plain = longCipher.doFinal(new byte[]{});
                // Reassembles the eight cipher output bytes big-endian into the slot reserved
                // above.
                longs[slot] = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                        | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                        | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
            } while (end < longBlobLength);
            longTable = longs;
            // decryptInt indexes this cache with the same computed index it uses for longTable, so
            // both are the same size.
            intCache = new Integer[2];
            // Calling through the slot-0 int call site links and decrypts during class
            // initialization; it has to come after longTable and intCache are assigned, because
            // decryptInt reads both.
            cacheLimit = cacheLimitSite(25819, seed ^ 0x77874891173cdcb2L);
            Cipher timeoutCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory timeoutKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] timeoutKey = new byte[8];
            timeoutKey[0] = (byte)(seed >>> 56);
            for (int i = 1; i < 8; i++) {
                timeoutKey[i] = (byte)(seed << i * 8 >>> 56);
            }
            timeoutCipher.init(2, timeoutKeyFactory.generateSecret(new DESKeySpec(timeoutKey)),
                    new IvParameterSpec(new byte[8]));
            long encryptedTimeout = 2113398014915229941L;
            byte[] timeoutBytes = timeoutCipher.doFinal(new byte[]{});
            // The cipher output is read big-endian, the same way as the long table.
            shutdownTimeout = (timeoutBytes[0] & 0xffL) << 56 | (timeoutBytes[1] & 0xffL) << 48
                    | (timeoutBytes[2] & 0xffL) << 40 | (timeoutBytes[3] & 0xffL) << 32
                    | (timeoutBytes[4] & 0xffL) << 24 | (timeoutBytes[5] & 0xffL) << 16
                    | (timeoutBytes[6] & 0xffL) << 8 | timeoutBytes[7] & 0xffL;
        } catch (Throwable thrown) {
            // sneakyThrow lets checked exceptions escape a static initializer that declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * First-call target of a string site. It decrypts the value, then retargets the site to a
     * constant that ignores its (int, long) arguments, so later calls through the site return the
     * cached string without running this method again.
     */
    private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decryptString(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * The initial target is the stringConstantHandle method with lookup, site and name bound in
     * advance; the site's remaining arguments are collected into an Object[], and
     * explicitCastArguments boxes the int and long to match. bootstrapString therefore receives an
     * Integer and a Long.
     */
    private static CallSite bootstrapStringSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
                stringConstantHandle().asCollector(Object[].class, type.parameterCount()),
                0, lookup, site, name), type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return site;
    }

    /**
     * The slot is the caller's index XORed with the seed's low 15 bits and a fixed mask. For
     * example, index 0x3EC1 with low seed bits 0 gives 0x3EC1 ^ 0x3EC0 = 1.
     */
    private static String decryptString(int index, long threadSeed) {
        try {
            int idx = index ^ (int)(threadSeed & 0x7FFFL) ^ 0x3EC0;
            if (decryptedStrings[idx] == null) {
                Object[] context;
                try {
                    // The per-thread cipher context is created on this thread's first request and
                    // reused afterwards.
                    Long threadId = Thread.currentThread().getId();
                    context = (Object[])pkcs5CipherByThread.get(threadId);
                    if (context == null) {
                        context = new Object[3];
                        context[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        context[1] = SecretKeyFactory.getInstance("DES");
                        context[2] = new IvParameterSpec(new byte[8]);
                        pkcs5CipherByThread.put(threadId, context);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                // The DES key comes from the caller's seed, split big-endian as in the static
                // initializer, so the seed passed in decides the key used for this slot.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(threadSeed >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte)(threadSeed << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey key = ((SecretKeyFactory)context[1]).generateSecret(keySpec);
                ((Cipher)context[0]).init(2, key, (IvParameterSpec)context[2]);
                byte[] encrypted = encryptedStrings[idx].getBytes("ISO-8859-1");
                // The result is cached, so each slot is decrypted once per slot, not once per
                // call.
                decryptedStrings[idx] = decodeUtf8(((Cipher)context[0]).doFinal(encrypted));
            }
            return decryptedStrings[idx];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Hand-written UTF-8-style decoder that produces one char per 1-, 2- or 3-byte sequence. The
     * output buffer is sized to the byte count, which is never smaller than the number of chars
     * produced.
     */
    private static String decodeUtf8(byte[] data) {
        int length = data.length;
        int pos = 0;

        char[] chars = new char[length];

        for (int idx = 0; idx < length; ++idx) {
            int lead = 255 & data[idx];
            // Values below 0xC0 are copied as single chars; continuation bytes that appear without
            // a lead byte fall into this case too.
            if (lead < 192) {
                chars[pos++] = (char)lead;
            } else if (lead < 224) {
                lead &= 31;
                int second = 255 & data[++idx];
                chars[pos++] = (char)((char)lead << 6 | (char)second & 63);
            } else if (idx < length - 2) {
                lead &= 15;
                int second = 255 & data[++idx];
                int third = 255 & data[++idx];
                chars[pos++] = (char)((char)lead << 12 | ((char)second & 63) << 6 | (char)third & 63);
            }
        }

        // Only the first pos chars are used, so any unused tail of the buffer is ignored.
        return new String(chars, 0, pos);
    }

    /**
     * Int counterpart of bootstrapString: decrypts on the first call, then replaces the site's
     * target with a constant that ignores its arguments.
     */
    private static int bootstrapInt(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        int value = decryptInt(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * Same wiring as bootstrapStringSite, but with intConstantHandle bound in as the first-call
     * target.
     */
    private static CallSite bootstrapIntSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
                intConstantHandle().asCollector(Object[].class, type.parameterCount()),
                0, lookup, site, name), type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return site;
    }

    /**
     * Shares its index with longTable and intCache; the index comes from the seed's low 15 bits
     * and a mask different from the string mask.
     */
    private static int decryptInt(int index, long threadSeed) {
        int idx = index ^ (int)(threadSeed & 0x7FFFL) ^ 0x0B50;
        if (intCache[idx] == null) {
            byte[] keyBytes = {};
            long expected = longTable[idx];
            byte[] encrypted = {};
            Long threadId = Thread.currentThread().getId();
            Object[] context = (Object[])noPaddingCipherByThread.get(threadId);
            byte[] plain;
            try {
                if (context == null) {
                    context = new Object[3];
                    context[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    context[1] = SecretKeyFactory.getInstance("DES");
                    context[2] = new IvParameterSpec(new byte[8]);
                    noPaddingCipherByThread.put(threadId, context);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey key = ((SecretKeyFactory)context[1]).generateSecret(keySpec);
                Cipher cipher = (Cipher)context[0];
                cipher.init(2, key, (IvParameterSpec)context[2]);
                plain = cipher.doFinal(encrypted);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // Only cipher output bytes 4 to 7 form the int, big-endian; the upper four bytes are
            // discarded.
            int value = (plain[4] & 0xff) << 24 | (plain[5] & 0xff) << 16 | (plain[6] & 0xff) << 8 | plain[7] & 0xff;
            intCache[idx] = value;
        }
        return intCache[idx];
    }

    /**
     * The cast to the type variable is erased, so any Throwable, checked or not, is thrown as is.
     * The RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
     * sees the path end; the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * The (Lookup, String, MethodType) -> CallSite shape of bootstrapStringSite and
     * bootstrapIntSite.
     */
    private static MethodType bootstrapSiteType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * Type of the int call sites; invokeExact in cacheLimitSite and queueCapacitySite must match
     * it exactly.
     */
    private static MethodType intDecryptType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(int.class, params);
    }

    /**
     * Records the result of one linkage attempt, either a value or the LinkageError raised while
     * getting it, so a failure is replayed on every later use instead of being retried.
     */
    private static final class LinkageCell {
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first writer install a cell; rereading the slot
         * hands threads that lost the race the winner's cell.
         */
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the stored linkage failure on each access.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type). The result must be a CallSite whose
         * target type equals the requested type in args[2]. Errors pass through unchanged; any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first a Lookup, and passes the
         * result through identity on the class in args[2], so a mismatched result type fails at
         * that cast.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 ||
                    handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class)args[2]).invoke(
                    handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError: IllegalAccess to
         * IllegalAccessError, NoSuchMethod to NoSuchMethodError, NoSuchField to NoSuchFieldError,
         * anything else to IncompatibleClassChangeError. A LinkageError cause is returned
         * unchanged.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                le = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the exception's own cause if it has one, otherwise the
            // exception itself.
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * One slot per linked item: 0 and 4 are int sites, 2 and 5 to 8 string sites, 1 and 3
         * bootstrap handles, 9 and 10 first-call target handles.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(11);

        /**
         * Same unchecked rethrow as sneakyThrow, kept within the cell class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    /**
     * Links slot 0 on first use as an int site of type (int, long)int, then invokes it. The first
     * call decrypts the value and fixes the site to a constant, so later calls ignore their
     * arguments.
     */
    private static int cacheLimitSite(int arg0, long arg1) {
        int bootstrapIdx = 0;
        LinkageCell cell = LinkageCell.cells.get(bootstrapIdx);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(bootstrapIdx,
                    LinkageCell.site(intSiteBootstrap(), MethodHandles.lookup(), "", intDecryptType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(bootstrapIdx, null, e);
            }
        }
        try {
            // invokeExact requires the exact (int, long)int type, so the argument types and the
            // int cast have to stay as written.
            return (int)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Resolves, once per class, the handle used to create int sites; cacheLimitSite and
     * queueCapacitySite share it but keep separate site slots, so each decrypts its own value.
     */
    private static MethodHandle intSiteBootstrap() {
        int bootstrapIdx = 1;
        LinkageCell cell = LinkageCell.cells.get(bootstrapIdx);
        if (cell == null) {
            try {
                MethodHandle factory = MethodHandles.lookup().findStatic(PacketLogger.class, "", bootstrapSiteType());
                cell = LinkageCell.keep(bootstrapIdx, factory, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(bootstrapIdx, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(bootstrapIdx, null, e);
            }
        }
        try {
            return (MethodHandle)cell.get();
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * String site in slot 2; its value becomes the worker thread name format.
     */
    private static String threadNameSite(int arg0, long arg1) {
        int bootstrapIdx = 2;
        LinkageCell cell = LinkageCell.cells.get(bootstrapIdx);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(bootstrapIdx,
                    LinkageCell.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(bootstrapIdx, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Shared bootstrap handle for all string sites (slots 2 and 5 to 8).
     */
    private static MethodHandle stringSiteBootstrap() {
        int bootstrapIdx = 3;
        LinkageCell cell = LinkageCell.cells.get(bootstrapIdx);
        if (cell == null) {
            try {
                MethodHandle factory = MethodHandles.lookup().findStatic(PacketLogger.class, "", bootstrapSiteType());
                cell = LinkageCell.keep(bootstrapIdx, factory, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(bootstrapIdx, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(bootstrapIdx, null, e);
            }
        }
        try {
            return (MethodHandle)cell.get();
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Type of the string call sites; it must match the invokeExact calls exactly.
     */
    private static MethodType stringDecryptType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Int site in slot 4; its value becomes the executor queue capacity.
     */
    private static int queueCapacitySite(int arg0, long arg1) {
        int bootstrapIdx = 4;
        LinkageCell cell = LinkageCell.cells.get(bootstrapIdx);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(bootstrapIdx,
                    LinkageCell.site(intSiteBootstrap(), MethodHandles.lookup(), "", intDecryptType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(bootstrapIdx, null, e);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Slot-5 string site; supplies the text placed between the player name and the packet type.
     */
    private static String nameLabelSite(int arg0, long arg1) {
        int bootstrapIdx = 5;
        LinkageCell cell = LinkageCell.cells.get(bootstrapIdx);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(bootstrapIdx,
                    LinkageCell.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(bootstrapIdx, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Slot-6 string site; supplies the text placed before the elapsed time.
     */
    private static String timeLabelSite(int arg0, long arg1) {
        int bootstrapIdx = 6;
        LinkageCell cell = LinkageCell.cells.get(bootstrapIdx);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(bootstrapIdx,
                    LinkageCell.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(bootstrapIdx, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Slot-7 string site; supplies the text placed before the packet size.
     */
    private static String sizeLabelSite(int arg0, long arg1) {
        int bootstrapIdx = 7;
        LinkageCell cell = LinkageCell.cells.get(bootstrapIdx);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(bootstrapIdx,
                    LinkageCell.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(bootstrapIdx, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Slot-8 string site; supplies the text placed before the packet's own string form.
     */
    private static String sourceLabelSite(int arg0, long arg1) {
        int bootstrapIdx = 8;
        LinkageCell cell = LinkageCell.cells.get(bootstrapIdx);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(bootstrapIdx,
                    LinkageCell.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(bootstrapIdx, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Handle to the string first-call target, bound into each new string site by
     * bootstrapStringSite.
     */
    private static MethodHandle stringConstantHandle() {
        int bootstrapIdx = 9;
        LinkageCell cell = LinkageCell.cells.get(bootstrapIdx);
        if (cell == null) {
            try {
                MethodHandle factory = MethodHandles.lookup().findStatic(PacketLogger.class, "", stringConstantType());
                cell = LinkageCell.keep(bootstrapIdx, factory, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(bootstrapIdx, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(bootstrapIdx, null, e);
            }
        }
        try {
            return (MethodHandle)cell.get();
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Matches bootstrapString's parameters; the call site's arguments end up in the trailing
     * Object[].
     */
    private static MethodType stringConstantType() {
        Class<?>[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Handle to the int first-call target, bound into each new int site by bootstrapIntSite.
     */
    private static MethodHandle intConstantHandle() {
        int bootstrapIdx = 10;
        LinkageCell cell = LinkageCell.cells.get(bootstrapIdx);
        if (cell == null) {
            try {
                MethodHandle factory = MethodHandles.lookup().findStatic(PacketLogger.class, "", intConstantType());
                cell = LinkageCell.keep(bootstrapIdx, factory, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(bootstrapIdx, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(bootstrapIdx, null, e);
            }
        }
        try {
            return (MethodHandle)cell.get();
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Matches bootstrapInt's parameters, with an int return.
     */
    private static MethodType intConstantType() {
        Class<?>[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, params);
    }

    public PacketLogger(long seed, LpxPluginImpl pl) {
        try {
            // After XOR with key, each site call below also gets a distinct constant XORed with
            // this seed, so the seed passed in decides what each site decrypts.
            seed ^= key;
            String[] object = getStringTable();
            this.plugin = pl;
            // Daemon threads do not keep the JVM alive; Guava fills the name format with a
            // per-thread counter.
            ThreadFactory factory = new ThreadFactoryBuilder()
                    .setNameFormat(threadNameSite(6968, 0x2b83576612822bc9L ^ seed))
                    .setDaemon(true)
                    .build();
            try {
                // One worker thread with a bounded queue whose capacity comes from the int site;
                // DiscardPolicy silently drops tasks when the queue is full or the pool has shut
                // down.
                this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<>(queueCapacitySite(14166, 0x51c3dc962ad63235L ^ seed)),
                        factory, new ThreadPoolExecutor.DiscardPolicy());
                if (object != null) {
                    PacketWrapper.JJ(new String[5]);
                }
            } catch (RejectedExecutionException e) {
                // wrapException returns its argument, so the original exception is rethrown.
                throw wrapException(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * holder[0] is the packet and holder[1] a boxed Long seed; any other types fail with
     * ClassCastException.
     */
    public void logReceivedPacket(Object[] holder) {
        try {
            ReceivedPacket packet = (ReceivedPacket)holder[0];
            long seed = (long)holder[1];
            seed ^= key;
            // dispatchLog XORs key back in, so it sees holder[1] ^ 0x174ae8b33202: holder[1] ^ key
            // ^ C ^ key = holder[1] ^ C.
            long cacheLimit = seed ^ 0x174ae8b33202L;
            String[] object = getStringTable();
            // Built eagerly in this order: player name (String.valueOf turns null into "null"),
            // packet type name, elapsed time, size, then the packet's own string form, separated
            // by the decrypted labels.
            String executorParam = String.valueOf(packet.getPlayerName())
                    + nameLabelSite(16154, 0x75055783d96f090eL ^ seed)
                    + packet.getPacketType().getName()
                    + timeLabelSite(20547, 0x6531827a29d26653L ^ seed)
                    + packet.getFormattedElapsedTime()
                    + sizeLabelSite(16625, 0x27118ec6671076e3L ^ seed)
                    + packet.getSize()
                    + sourceLabelSite(9378, 0x58caa575e4bc12b3L ^ seed)
                    + packet;

            Supplier<String> logMessage;
            try {
                // The supplier just returns the string already built above.
                logMessage = () -> executorParam;
                dispatchLog(new Object[]{logMessage, cacheLimit});
                // When the call returns null, the shared table becomes non-null for every
                // instance, which changes the branches dispatchLog and shutdownAndAwait take from
                // then on.
                if (PacketWrapper.TY() == null) {
                    String[] table = new String[1];
                    PacketLogger.setStringTable(table);
                }
            } catch (RejectedExecutionException e) {
                throw wrapException(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * holder[0] is the message supplier and holder[1] a boxed Long seed whose sign helps decide
     * the outputs.
     */
    public void dispatchLog(Object[] holder) {
        try {
            Supplier<String> logger = (Supplier) holder[0];
            long seed = (long) holder[1];
            seed ^= key;
            String[] object = getStringTable();
            try {
                // With the table null, nothing is logged once the executor has shut down.
                if (object == null && executor.isShutdown()) return;
            } catch (RejectedExecutionException e) {
                throw wrapException(e);
            }

            try {
                // The destination is read on every call, so a configuration change applies to the
                // next message.
                LogDestination destination = this.plugin.getConfigHolder(new Object[0])
                        .getPacketHandler(new Object[0])
                        .getStorage(new Object[0]);
                // the outputs used depend on the destination, the sign of the seed and the string table
                if (object == null
                        && (seed > 0L && (destination == LogDestination.CONSOLE || destination == LogDestination.BOTH)
                                || seed == 0L && destination == LogDestination.CONSOLE)) {
                    // Console writes run on the executor thread, so they may be dropped when its
                    // queue is full.
                    executor.execute(() -> this.plugin.getPlugin().getLogger().info(logger));
                }
                // File output runs synchronously on the caller's thread. With the table null and a
                // positive seed: FILE and BOTH write; zero: FILE only; negative: CONSOLE and BOTH.
                // With the table set, only CONSOLE writes.
                if (object != null ? destination == LogDestination.CONSOLE
                        : seed > 0L ? destination == LogDestination.FILE || destination == LogDestination.BOTH
                        : seed == 0L ? destination == LogDestination.FILE
                        : destination == LogDestination.CONSOLE || destination == LogDestination.BOTH) {
                    this.plugin.getShutdownHandler(new Object[0]).getFileLogger(new Object[0])
                            .log(new Object[]{logger});
                }
            } catch (RejectedExecutionException e) {
                // a rejected log call is dropped
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * holder[0] is a boxed Long seed.
     */
    public void shutdownAndAwait(Object[] holder) {
        long seed = (long)holder[0];
        seed ^= key;
        String[] object = getStringTable();
        // shutdown() refuses new tasks but lets tasks already queued run.
        this.executor.shutdown();
        try {
            // With the table set, the executor is stopped at once without waiting; otherwise it
            // waits up to shutdownTimeout seconds and forces a stop if tasks remain.
            if (object != null
                    || !this.executor.awaitTermination(shutdownTimeout, TimeUnit.SECONDS))
                this.executor.shutdownNow();
        } catch (InterruptedException e) {
            // On interrupt the executor is forced to stop and the thread's interrupt flag is
            // restored so the caller can still see it.
            this.executor.shutdownNow();
            Thread.currentThread()
                    .interrupt();
        }
    }

    /**
     * Returns the exception unchanged; callers throw the result.
     */
    private static Exception wrapException(Exception e) {
        return e;
    }
}
