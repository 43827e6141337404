/*
 * Decides whether an incoming plugin message is let through: messages on one channel, whose name
 * is recovered from an encrypted table, have a block position read from their payload and are
 * denied and flagged when that position's chunk is not loaded in the player's world or when
 * reading fails. Strings come from DES decryption, keyed by long values that check derives by
 * XORing its per-call value with constants, and each result is cached by index. The decrypt
 * helpers reach the decryption through mutable call sites that are rebound to constants after
 * first use. Linkage caches the handles, sites or linkage errors in an atomic array of five slots.
 */
package it.jalvedex.check;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Runs the PluginMessage check inside BaseCheck, handing BaseCheck a long derived from key.
 */
public class PluginMessageCheck extends BaseCheck<PluginMessage> {

    /**
     * Shared by every instance; while it is non-null, check denies every matching message and
     * never releases its buffer.
     */
    private static String label;

    /**
     * Base value that is XORed with per-call and constant values to produce the table key, the
     * constructor argument and the string keys.
     */
    private static final long key;
    /**
     * Entries decrypted once from the packed table at class load; decrypt runs each entry through
     * DES a second time.
     */
    private static final String[] strings;
    /**
     * Second-stage results, filled lazily per index by decrypt, so each string is decrypted at
     * most once unless threads race on the same empty slot.
     */
    private static final String[] cache;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so a Cipher instance is
     * reused within a thread.
     */
    private static final Map threadCache;

    static {
        try {
            key = 129001631765834L;
            threadCache = new HashMap<>(13);
            // Key for the packed table, separate from the per-string keys decrypt derives.
            long tableKey = key ^ 0x4fa939dc9c66L;
            setLabel(null);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Big-endian split of the 64-bit key: for 0x0102030405060708 the bytes are 01 through
            // 08, since shifting left by i*8 and then unsigned right by 56 leaves byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (tableKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (tableKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with a fixed eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // the packed table holds length-prefixed encrypted chunks
            String[] decoded = new String[3];
            int count = 0;
            String packed = "";
            int length = packed.length();
            // The first chunk's length is fixed at the value of this char (32). Every later chunk
            // is preceded by one char holding its length.
            char chunkLength = ' ';
            // Starts at -1 so the increment at the top of the loop lands on 0. After that the
            // increment skips each length char: a 32-char first chunk ends at offset 32, its next
            // length is read there, and data resumes at 33.
            int offset = -1;
            while (true) {
                offset++;
                // ISO-8859-1 turns each char below 256 into exactly one byte, so the ciphertext
                // bytes survive being stored as a String.
                String part = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                // Room is made for three entries, the same count as cache.
                decoded[count++] = part;
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(offset);
            }
            strings = decoded;
            cache = new String[3];
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, even a checked one, so class
            // initialisation fails with it.
            throw sneakyThrow(thrown);
        }
    }

    public PluginMessageCheck(ProtocolPlayer protocolPlayer, CheckOptions options) {
        // The meaning of this long belongs to BaseCheck. Here it is only derived from key and two
        // constants.
        super(protocolPlayer, options, PluginMessageCheck.key ^ 0x47250a2c4811L ^ 0x7542759fe8eeL);
    }

    @Override
    public CheckResult performCheck(Object[] args) {
        // Arguments arrive as player, long, packet, and are passed on reordered as player, packet,
        // long, with the long XORed by a constant.
        var protocolPlayer = (ProtocolPlayer) args[0];
        long s = (Long) args[1];
        var packet = (PluginMessage) args[2];
        return check(new Object[]{protocolPlayer, packet, s ^ 0x7067d74f62f4L});
    }

    public CheckResult check(Object[] args) {
        ProtocolPlayer protocolPlayer = (ProtocolPlayer) args[0];
        PluginMessage packet = (PluginMessage) args[1];
        long s = (Long) args[2];
        // From here on s is the working key. Every decrypt call and punish call XORs it with its
        // own constant, so the value passed in decides which keys come out.
        s = PluginMessageCheck.key ^ s;

        // Read once so that the body and the finally block both see the same label.
        String label = getLabel();

        // Channel names are compared case-insensitively. Messages on any other channel are allowed
        // without their payload being touched.
        if (!packet.getChannelName().equalsIgnoreCase(decryptChannelName(5687, s ^ 0x38a2e9e187f14b82L))) {
            return CheckResult.ALLOW;
        }

        ByteBuf buffer = null;
        try {
            // Copies the payload into a new buffer, which the finally block releases.
            buffer = Unpooled.copiedBuffer(packet.getData());

            // Any exception from reading or decoding the position falls into the catch below,
            // which flags and denies.
            BlockPosition blockPosition = new BlockPosition(BufferUtil.readLong(buffer));

            if (s <= 0) {
                return CheckResult.DENY;
            }
            // Shifting right by 4 turns block coordinates into chunk coordinates: x = 37 gives
            // chunk 2, and x = -1 gives chunk -1, because the arithmetic shift rounds toward
            // negative infinity.
            boolean chunkLoaded = protocolPlayer.getPlayer().getWorld().isChunkLoaded(blockPosition.getX() >> 4, blockPosition.getZ() >> 4);
            if (label != null) {
                return CheckResult.DENY;
            }
            if (!chunkLoaded) {
                // Flags the position that was read, then denies the message.
                checkPunish(new Object[]{s ^ 0x67f14a135db9L, packet, new FlagInfo[]{FlagInfo.of(decryptFlagName(16246, s ^ 0x1927ad392e6ce2c1L), blockPosition)}});
                return CheckResult.DENY;
            }
            return CheckResult.ALLOW;
        } catch (Exception e) {
            // Read failures are flagged with the exception message rather than a position.
            checkPunish(new Object[]{s ^ 0x67f14a135db9L, packet, new FlagInfo[]{FlagInfo.of(decryptFlagKey(7149, s ^ 0x60aee1f77c39c65bL), e.getMessage())}});
            return CheckResult.DENY;
        } finally {
            // Released only when label is null and the buffer is still referenced, so the buffer
            // is never released twice.
            if (s < 0 || label != null || buffer != null) {
                int refCnt = buffer.refCnt();
                if (label == null && refCnt > 0) {
                    buffer.release();
                }
            }
        }
    }

    public static void setLabel(String string) {
        PluginMessageCheck.label = string;
    }

    public static String getLabel() {
        return label;
    }

    /**
     * The slot index is i XOR the low 15 bits of l XOR 0x2056, so i = 0x2057 with low bits 0 picks
     * slot 1. The result must land in 0..2. The full 64 bits of l then become the DES key for that
     * slot.
     */
    private static String decrypt(int i, long l) {
        try {
            i ^= (int) (l & 0x7fff) ^ 0x2056;
            if (cache[i] == null) {
                Object[] ctx;
                try {
                    // Uses a boxed Long so it matches the keys in threadCache.
                    Long id = Thread.currentThread().getId();
                    ctx = (Object[]) threadCache.get(id);
                    if (ctx == null) {
                        ctx = new Object[3];
                        ctx[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ctx[1] = SecretKeyFactory.getInstance("DES");
                        ctx[2] = new IvParameterSpec(new byte[8]);
                        threadCache.put(id, ctx);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                byte[] bytes = new byte[8];
                // Same big-endian byte split as the table key in the static block.
                bytes[0] = (byte) (l >>> 56);
                bytes[1] = (byte) (l << 1 * 8 >>> 56);
                bytes[2] = (byte) (l << 2 * 8 >>> 56);
                bytes[3] = (byte) (l << 3 * 8 >>> 56);
                bytes[4] = (byte) (l << 4 * 8 >>> 56);
                bytes[5] = (byte) (l << 5 * 8 >>> 56);
                bytes[6] = (byte) (l << 6 * 8 >>> 56);
                bytes[7] = (byte) (l << 7 * 8 >>> 56);
                DESKeySpec spec = new DESKeySpec(bytes);
                SecretKey key = ((SecretKeyFactory) ctx[1]).generateSecret(spec);
                ((Cipher) ctx[0]).init(2, key, (IvParameterSpec) ctx[2]);
                byte[] src = strings[i].getBytes("ISO-8859-1");
                cache[i] = decodeUtf8(((Cipher) ctx[0]).doFinal(src));
            }
            return cache[i];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads bytes as modified-UTF-8-style sequences, which can yield fewer chars than bytes. C3 A9
     * gives (0x03<<6)|0x29 = 0xE9, and E2 82 AC gives (0x2<<12)|(0x02<<6)|0x2C = 0x20AC. Bytes
     * below 0xC0 are copied as they are. Any lead byte from 0xE0 up is read as three bytes, and
     * such a lead with fewer than two bytes after it is skipped.
     */
    private static String decodeUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int offset = 0;
        int length = bytes.length;

        for (int charWriteIndex = 0; charWriteIndex < length; charWriteIndex++) {
            int code = 0xff & bytes[charWriteIndex];

            if (code < 0xC0) {
                // single byte
                chars[offset++] = (char) code;
            } else if (code < 0xE0) {
                //two byte
                chars[offset++] = (char) ((code & 0x1F) << 6 | bytes[++charWriteIndex] & 0x3F);
            } else if (charWriteIndex < length - 2) {
                // three bytes

                chars[offset++] = (char) ((code & 0x0F) << 12 | (bytes[++charWriteIndex] & 0x3F) << 6 | (bytes[++charWriteIndex]) & 0x3F);
            }
        }
        return new String(chars, 0, offset);
    }

    /**
     * After the first decryption the site is retargeted to a constant that drops the int and long
     * arguments, so later calls through it return the string directly.
     */
    private static Object lookupString(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, Object[] params) {
        String decrypted = decrypt((int) params[0], (long) params[1]);
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decrypted), 0, int.class, long.class));
        return decrypted;
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // The target collects the call's arguments into an Object[], prepends the lookup, the
            // site and the name, and is cast back to the site's own type, so the Object result
            // becomes a String.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(lookupStringHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, name), type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 keeps this call site. A linkage failure is stored too, so every later call rethrows
     * the same error instead of retrying.
     */
    private static String decryptChannelName(int stringOffset, long stringKey) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) returning String, which is the type
            // decryptType gives the site.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringOffset, stringKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 keeps the handle to the bootstrap method, shared by the three decrypt helpers.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(PluginMessageCheck.class, "", bootstrapType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into matching linkage errors before being stored.
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String decryptFlagName(int stringOffset, long stringKey) {
        // Same pattern as decryptChannelName, but with its own site in slot 2, so its constant
        // stays separate.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringOffset, stringKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptFlagKey(int stringOffset, long stringKey) {
        // Its own site in slot 3.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringOffset, stringKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle lookupStringHandle() {
        // Slot 4 keeps the handle to lookupString that bootstrap builds its targets from.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(PluginMessageCheck.class, "", lookupStringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType lookupStringType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    /**
     * Holds either a linked value or the LinkageError that stopped it, never meant to be both.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The first thread to store a slot wins. Racing callers all get back whatever was stored
         * first.
         */
        static Linkage keep(int slot, Object value, LinkageError linkageError) {
            cells.compareAndSet(slot, null, new Linkage(value, linkageError));
            return cells.get(slot);
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A wrapped LinkageError is returned as it is. Otherwise each later check overrides
            // the default, so NoSuchMethodException becomes NoSuchMethodError, and the cause is
            // attached.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * args is (lookup, name, type). The result must be a CallSite whose target has exactly
         * that type. Errors pass through, and anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                // Requires a bootstrap that takes a Lookup first and at least two parameters. The
                // identity handle of args[2] then checks and casts the bootstrap result to that
                // class.
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Five slots: 0, 2 and 3 hold the decrypt call sites, 1 the bootstrap handle, and 4 the
         * lookupString handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    }
}
