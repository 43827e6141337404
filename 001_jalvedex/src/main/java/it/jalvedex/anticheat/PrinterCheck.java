/*
 * Raises a violation when a per-player interval counter trips, but only when no command tag is set
 * and the player's printer data reports no printer in use. Strings such as the config path segment
 * and the flag label are held encrypted in a static table. They are recovered on first use through
 * lazily linked mutable call sites that decrypt with DES, cache the plain text per slot, and then
 * rebind the site to a constant. loadOptions must run before any check, because the check
 * dereferences the counter it creates. performCheck strips an XOR mask from its long argument and
 * forwards reordered arguments to performCheck4.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.IntervalCounter;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reacts to received packets; every path through the check returns ALLOW, so it only records
 * violations and never blocks the packet.
 */
public class PrinterCheck extends AbstractCheck<PacketReceiveEvent> {

    /**
     * Null until loadOptions runs; performCheck4 calls increment and getMaxCounter on it.
     */
    private IntervalCounter counter;
    /**
     * Base value from which every per-call key in this class is derived by XOR with a mask.
     */
    private static final long key17;
    /**
     * Ciphertext per slot, one char per byte, filled once by the static initializer.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled plain-text cache with the same slot indices as encryptedStrings.
     */
    private static final String[] decryptedStrings;
    /**
     * Keyed by thread id, so each thread reuses its own Cipher, key factory and IV instead of
     * sharing one stateful Cipher.
     */
    private static final Map<Long, Object[]> cipherCache;

    static {
        try {
            long baseKey = 7680966707672L;
            key17 = baseKey;
            cipherCache = new HashMap<>(13);
            long tableKey = baseKey ^ 0x6b7a4f73b4c2L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Splits the 64-bit key big-endian, so 0x0102030405060708 yields bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (tableKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((tableKey << (i * 8)) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a fixed eight zero bytes, so each chunk
            // decrypts on its own.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 0;
            String[] table = new String[2];
            String packed = "";
            int length = packed.length();
            int pos = -1;
            char chunkLength = 16;
            // each chunk is followed by the length of the next one
            while (true) {
                // Starting at -1 makes the first chunk begin at 0; later the increment steps past
                // the length char just read.
                pos++;
                // ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, so the stored ciphertext
                // survives the char round trip.
                table[count++] = decodeUtf8(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((pos += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(pos);
            }
            encryptedStrings = table;
            decryptedStrings = new String[2];
        } catch (Throwable t) {
            // A static initializer cannot declare checked exceptions, so rethrow passes them on
            // unchecked.
            throw rethrow(t);
        }
    }

    public PrinterCheck(ProtocolPlayer protocolPlayer, CheckOptions checkOptions) {
        super(protocolPlayer, checkOptions);
    }

    /**
     * Links call-site cell 0 once; a LinkageError is stored too, so later calls rethrow it rather
     * than retry linking. After the first call the site returns the same string whatever arguments
     * follow.
     */
    private static String siteString0(int index, long key) {
        LinkCell linkCell = LinkCell.cells.get(0);
        if (linkCell == null) {
            try {
                linkCell = LinkCell.keepCell(0, LinkCell.bootstrapSite(handleFactory0(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkCell = LinkCell.keepCell(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape built by stringType, which
            // bootstrapSite checks against the site's target.
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkCell.passThrough(t);
        }
    }

    /**
     * Caches a static-method handle of this class in cell 1, turning reflective failures into the
     * matching LinkageError through failureOf.
     */
    private static final MethodHandle handleFactory0() {
        LinkCell linkCell = LinkCell.cells.get(1);
        if (linkCell == null) {
            try {
                linkCell = LinkCell.keepCell(1, MethodHandles.lookup().findStatic(PrinterCheck.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException e) {
                linkCell = LinkCell.keepCell(1, null, LinkCell.failureOf(e));
            } catch (LinkageError e2) {
                linkCell = LinkCell.keepCell(1, null, e2);
            }
        }
        return (MethodHandle) linkCell.get();
    }

    /**
     * The (Lookup, String, MethodType) to CallSite shape of a call-site bootstrap, which
     * bootstrapCallSite has.
     */
    private static final MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    @Override 
    public void loadOptions() {
        // Two-step key chain: one mask gives the string key, a second gives the key passed to
        // buildPath.
        long key = key17 ^ 0x73b931b2e920L;
        long pathKey = key ^ 0x12b60861d41cL;
        FileConfiguration config = getConfig(new Object[0]);
        // The index and the masked long together choose both the slot and the DES key used to
        // decrypt it.
        String section = siteString0(6669, 0x51d202b0e57c01acL ^ key);
        Object[] args = new Object[2];
        args[1] = section;
        args[0] = pathKey;
        // buildPath takes the key at position 0 and the section string at position 1.
        this.counter = new IntervalCounter(config.getInt(buildPath(args)));
    }

    private static final MethodType stringType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Same as siteString0 but in cell 2, so the flag label is cached separately from the config
     * section.
     */
    private static String siteString1(int index, long key) {
        LinkCell linkCell = LinkCell.cells.get(2);
        if (linkCell == null) {
            try {
                linkCell = LinkCell.keepCell(2, LinkCell.bootstrapSite(handleFactory0(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkCell = LinkCell.keepCell(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkCell.passThrough(t);
        }
    }

    /**
     * Cell 3 holds a handle with the bootstrapStringType shape, which bootstrapStringLookup
     * matches.
     */
    private static final MethodHandle handleFactory1() {
        LinkCell linkCell = LinkCell.cells.get(3);
        if (linkCell == null) {
            try {
                linkCell = LinkCell.keepCell(3, MethodHandles.lookup().findStatic(PrinterCheck.class, "", bootstrapStringType()), null);
            } catch (ReflectiveOperationException e) {
                linkCell = LinkCell.keepCell(3, null, LinkCell.failureOf(e));
            } catch (LinkageError e2) {
                linkCell = LinkCell.keepCell(3, null, e2);
            }
        }
        return (MethodHandle) linkCell.get();
    }

    private static final MethodType bootstrapStringType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class);
    }

    /**
     * Expects the player, the event and a long key, in that order, as built by performCheck.
     */
    public CheckResult performCheck4(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        PacketReceiveEvent packetEvent = (PacketReceiveEvent) args[1];
        // The key is rederived on each call from the caller's long, but siteString1 returns its
        // first resolved string regardless of later keys.
        long key = key17 ^ (Long) args[2];
        long violationKey = key ^ 0x33500db0b55cL;
        String tag = CommandCheck.getTag();
        boolean isUsingPrinter = player.getPrinterData().isUsingPrinter();
        // With no tag, a player flagged as using a printer is let through before the counter is
        // touched, so those packets never count.
        if (tag == null) {
            if (isUsingPrinter) {
                return CheckResult.ALLOW;
            }
            // From here the flag means whether the counter tripped, not printer use.
            isUsingPrinter = this.counter.increment();
        }
        // A non-null tag skips both counting and flagging.
        if (tag == null && isUsingPrinter) {
            FlagInfo[] flagInfoArr = new FlagInfo[1];
            // Records the decrypted label together with the counter's maximum as the evidence for
            // the violation.
            flagInfoArr[0] = FlagInfo.of(siteString1(31917, 0x2037ee7494a6974dL ^ key), this.counter.getMaxCounter());
            Object[] violationArgs = new Object[3];
            violationArgs[2] = flagInfoArr;
            violationArgs[1] = packetEvent;
            violationArgs[0] = violationKey;
            // handleViolation reads the key at 0, the event at 1 and the flag array at 2.
            handleViolation(violationArgs);
        }
        return CheckResult.ALLOW;
    }

    @Override 
    public CheckResult performCheck(Object[] args) {
        ProtocolPlayer protocolPlayer = (ProtocolPlayer) args[0];
        long mixedKey = (Long) args[1];
        Object event = args[2];
        long key = mixedKey ^ 0x772375f13d06L;
        Object[] forwarded = new Object[3];
        forwarded[2] = key;
        forwarded[1] = (PacketReceiveEvent) event;
        forwarded[0] = protocolPlayer;
        return performCheck4(forwarded);
    }

    private static RuntimeException passThrough(RuntimeException runtimeException) {
        return runtimeException;
    }

    // decodes modified UTF-8 (one to three bytes per char)
    private static String decodeUtf8(byte[] bytes) {
        // The output can never exceed the input length, since each char uses at least one byte.
        int length = bytes.length;
        char[] chars = new char[length];
        int pos = 0;
        int count = 0;
        while (pos < length) {
            int lead = bytes[pos] & 0xff;
            // Any byte below 0xC0, including stray continuation bytes, becomes a char of the same
            // value.
            if (lead < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                int next = pos + 1;
                // Five bits from the lead and six from the next byte, so C3 A9 gives (3 << 6) |
                // 0x29 = 0xE9.
                int value = (((char) (lead & 31)) << 6) | ((char) (bytes[next] & 63));
                pos = next;
                chars[count++] = (char) value;
            } else if (pos < length - 2) {
                int second = pos + 1;
                int third = second + 1;
                // Four bits from the lead and six from each following byte, so E2 82 AC gives
                // 0x2000 | 0x80 | 0x2C = 0x20AC.
                chars[count++] = (char) (((char) (((char) (bytes[third] & 63)) | (((char) (bytes[second] & 63)) << 6))) | (((char) (lead & 15)) << 12));
                pos = third;
            }
            pos++;
        }
        return new String(chars, 0, count);
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, in one of four
     * fixed slots shared across threads.
     */
    private static final class LinkCell {

        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keepCell(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first writer win, so threads racing to link one slot all get
            // the same cell back.
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type). It demands a CallSite whose target type
         * equals the requested type, passes Errors through unchanged and wraps anything else in
         * BootstrapMethodError.
         */
        static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects bootstraps with fewer than two parameters or a first parameter other than
         * Lookup, then casts the result through identity on the class in arguments[2].
         */
        static Object bootstrapConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause when present, otherwise picks the error matching the
         * reflective failure, falling back to IncompatibleClassChangeError.
         */
        static LinkageError failureOf(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is set to the original cause if there is one, else to the reflective
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * The generic cast is erased, so any Throwable leaves this method without being declared
         * or wrapped.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // decrypts the string in the slot derived from index and key, caching the result
    private static String decryptString(int index, long key) {
        try {
            // Mixes the index with the low 15 bits of the key; the result must fall in 0 or 1,
            // since both tables have two slots.
            int slot = (index ^ (((int) key) & 32767)) ^ 15192;
            String cached = decryptedStrings[slot];
            if (cached == null) {
                Object[] cipherParts;
                try {
                    Long threadId = Long.valueOf(Thread.currentThread().getId());
                    cipherParts = cipherCache.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        cipherCache.put(threadId, cipherParts);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                // Same big-endian key layout as the static initializer, here built from the
                // caller's key.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
                }
                ((Cipher) cipherParts[0]).init(2, ((SecretKeyFactory) cipherParts[1]).generateSecret(new DESKeySpec(keyBytes)), (IvParameterSpec) cipherParts[2]);
                // Filled once per slot; later calls with the same slot return the cached text
                // without decrypting.
                decryptedStrings[slot] = decodeUtf8(((Cipher) cipherParts[0]).doFinal(encryptedStrings[slot].getBytes("ISO-8859-1")));
            }
            return decryptedStrings[slot];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Runs on a site's first call. It decrypts using the int and long collected into args, then
     * points the site at a constant that ignores both arguments, so later calls skip decryption.
     */
    private static Object bootstrapStringLookup(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, Object[] args) {
        int index = ((Integer) args[0]).intValue();
        String decrypted = decryptString(index, ((Long) args[1]).longValue());
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decrypted), 0, Integer.TYPE, Long.TYPE));
        return decrypted;
    }

    /**
     * The new site's first target collects every call argument into an Object[] and prepends the
     * lookup, the site and the name. It then calls the cell 3 handle, cast to the site's type,
     * which can then rebind the site itself.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handleFactory1().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, str), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(str).append(" : ").append(methodType.toString()).toString(), e);
        }
    }

    /**
     * Used by the static initializer and decryptString to throw checked exceptions unchecked.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
