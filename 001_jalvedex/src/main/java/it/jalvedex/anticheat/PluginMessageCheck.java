/*
 * Inspects plugin messages on one channel. When the player is online and the channel name matches
 * a decrypted string, it reads a packed block position from the payload and denies, with a flag,
 * if that position's chunk is not loaded in the player's world. The channel name and flag labels
 * come from a DES-encrypted table, built in the static initializer and decrypted lazily by index.
 * Three call-site helpers each link a MutableCallSite once, through a looked-up bootstrap handle,
 * and invoke it with an int and a long. BootstrapLinkage caches each linked handle, or its linkage
 * error, in a shared atomic array so later calls reuse it.
 */
package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3i;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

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

import org.bukkit.entity.Player;

/**
 * Flags plugin messages whose encoded block position lies in an unloaded chunk.
 */
public class PluginMessageCheck extends AbstractCheck<WrapperPlayClientPluginMessage> {

    /**
     * Class seed mixed into every derived key: XORed with the incoming call key in checkChannel
     * and with a fixed constant for the static string table.
     */
    private static final long seed = 81209279082346L;

    public PluginMessageCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    /**
     * Checks the plugin message payload.
     *
     * @param args the player, the packet and the call key.
     * @return CheckResult.ALLOW if the message is valid, CheckResult.DENY otherwise.
     */
    public CheckResult checkChannel(final Object[] args) {
        ProtocolPlayer protocolPlayer = (ProtocolPlayer) args[0];
        WrapperPlayClientPluginMessage message = (WrapperPlayClientPluginMessage) args[1];
        // The call key arrives already XORed by performCheck. Mixing in the seed yields the key
        // that selects strings below, and flagKey is a further XOR passed on to handleViolation.
        long key = seed ^ (Long) args[2];
        long flagKey = key ^ 0x145c2e72da73L;
        // Shared decoded strings from PluginMessageCheck2. A null result makes the check deny,
        // after reading the position, without flagging.
        String[] s = PluginMessageCheck2.getDecodedStrings();
        Player player_f = (Player) protocolPlayer.getPlayer().orElse(null);
        // Without a Bukkit player there is no world to query, so the message is allowed unchecked.
        if (player_f == null) return CheckResult.ALLOW;
        String msg = decryptSite0(18934, 0xb68b7cd1529dc1eL ^ key);
        // Only the single channel named by the decrypted string is inspected, ignoring case. Every
        // other channel passes.
        if (!message.getChannelName().equalsIgnoreCase(msg)) {
            return CheckResult.ALLOW;
        }
        ByteBuf buffer = null;
        try {
            buffer = Unpooled.copiedBuffer(message.getData());
            
            // Reads one long from the copied payload and unpacks it into x, y, z. A read failure
            // lands in the catch, which flags the exception message.
            Vector3i target = new Vector3i(ByteBufHelper.readLong(buffer));

            // A non-positive derived key denies without flagging.
            if (key <= 0) {
                return CheckResult.DENY;
            }
            // Block to chunk coordinates by arithmetic shift, which floors: x = 17 gives chunk 1,
            // and x = -1 gives chunk -1 rather than 0.
            boolean chunkLoaded = player_f.getWorld().isChunkLoaded(target.getX() >> 4, target.getZ() >> 4);
            if (s == null) {
                return CheckResult.DENY;
            }
            if (!chunkLoaded) {
                // The flag carries the decoded target position under a decrypted label.
                handleViolation(new Object[]{flagKey, message, new FlagInfo[]{FlagInfo.of(decryptSite1(1589, 0x718a7ea873a213dcL ^ key), target)}});
                return CheckResult.DENY;
            }

            return CheckResult.ALLOW;

        } catch (Exception exception) {
            // Any exception while copying, parsing or querying the world is flagged with its
            // message and denied.
            handleViolation(new Object[]{flagKey, message, new FlagInfo[]{FlagInfo.of(decryptSite2(7545, 0xf7fcf7686830893L ^ key), exception.getMessage())}});
            return CheckResult.DENY;
        } finally {
            // The buffer is released only when it was allocated and still holds references, so a
            // failed copy or an earlier release does not trigger another release.
            if (s != null && buffer != null && buffer.refCnt() > 0) {
                buffer.release();
            }
        }
    }

    @Override
    public CheckResult performCheck(final Object[] args) {
        // Incoming arguments are (player, key, packet). They are reordered to (player, packet,
        // key), and the key is XORed with a per-method constant before checkChannel mixes in the
        // seed.
        return checkChannel(new Object[]{(ProtocolPlayer) args[0], (WrapperPlayClientPluginMessage) args[2], (Long) args[1] ^ 0x1f0f0942f49bL});
    }

    /**
     * UTF-8 decoder for one-, two- and three-byte sequences. It writes one char per sequence into
     * a buffer sized to the byte count, which is never too small. Example: C3 A9 gives ((0xC3 &
     * 0x1f) << 6) | (0xA9 & 0x3f) = 0xC0 | 0x29 = 0xE9, and E2 82 AC gives 0x2000 | 0x80 | 0x2C =
     * 0x20AC.
     */
    private static String decodeUtf8(byte[] source) {
        char[] buffer = new char[source.length];
        int offset = 0;
        int length = source.length;
        for (int i = 0, next; i < length; ) {
            // Bytes below 0xC0 are copied as they are, so ASCII and stray continuation bytes each
            // map to one char.
            if ((next = source[i++] & 0xff) < 0xc0) {
                buffer[offset++] = (char) next;
            } else if (next < 0xe0) {
                buffer[offset++] = (char) (((next & 0x1f) << 6) | ((char) (source[i++] & 0x3f)));
            } else if (i < length - 1) {
                buffer[offset++] = (char) ((next & 0x0f) << 12 | (char) ((char) (source[i++] & 0x3f) << 6) | (source[i++] & 0x3f));
            }
        }
        // Only the filled prefix becomes the string, since multi-byte sequences yield fewer chars
        // than bytes.
        return new String(buffer, 0, offset);
    }

    /**
     * Ciphertext table filled once by the static initializer, indexed by the slot decryptString
     * derives.
     */
    private static final String[] encryptedStrings;
    /**
     * Plaintext cache parallel to encryptedStrings, filled slot by slot on first request.
     */
    private static final String[] decryptedStrings = new String[3];
    /**
     * Cipher, key factory and IV per thread, keyed by thread id, so each thread initialises its
     * own Cipher.
     */
    private static final Map threadCiphers = new HashMap(13);

    // Decrypts the packed string table with a key derived from the class seed.
    static {
        try {
            // The DES key is the eight bytes of this long, most significant first. For example,
            // 0x0102030405060708 yields bytes 01 through 08.
            long key = seed ^ 0x3e7552697fdfL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[3];
            int count = 0;
            String packed = "";
            int length = packed.length();
            // Each chunk after the first is preceded by one char holding its length. The first
            // length is the char literal, which is 40.
            char chunkLength = '(';
            int offset = -1;
            while (true) {
                // Steps past the length char (from -1 to 0 on the first pass) so that substring
                // starts at the chunk's data.
                offset++;
                // Chars become bytes one-for-one through ISO-8859-1, then are decrypted, decoded
                // and interned.
                strings[count++] = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(offset);
            }
            encryptedStrings = strings;
        } catch (Throwable t) {
            // The caught throwable propagates unwrapped, so class initialisation fails.
            throw rethrow(t);
        }
    }

    private static String decryptString(int i, long key) {
        try {
            // The slot index mixes the caller's int with the low 15 bits of the key, so a slot
            // depends on both arguments together.
            int i2 = i ^ ((int) (key & 0x7fff)) ^ 0x2a7f;

            // Each slot is decrypted once. Later calls return the cached plaintext.
            if (decryptedStrings[i2] == null) {
                Object[] arr;
                try {
                    // Cipher objects are looked up by thread id and created the first time that
                    // thread asks.
                    long threadId = Thread.currentThread().getId();
                    arr = (Object[]) threadCiphers.get(threadId);
                    if (arr == null) {
                        arr = new Object[3];
                        arr[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        arr[1] = SecretKeyFactory.getInstance("DES");
                        arr[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, arr);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                int j;
                // Same big-endian key layout as the static initializer, but built from the
                // caller's key.
                byte[] key_ = new byte[8];
                key_[0] = (byte) (key >>> 56);
                for (j = 1; j < 8; j++) {
                    key_[j] = (byte) (key << j * 8 >>> 56);
                }

                DESKeySpec desKeySpec = new DESKeySpec(key_);
                SecretKey key2 = ((SecretKeyFactory) arr[1]).generateSecret(desKeySpec);

                ((Cipher) arr[0]).init(Cipher.DECRYPT_MODE, key2, (IvParameterSpec) arr[2]);

                byte[] bytes = encryptedStrings[i2].getBytes("ISO-8859-1");
                decryptedStrings[i2] = decodeUtf8(((Cipher) arr[0]).doFinal(bytes));
            }
            return decryptedStrings[i2];
        } catch (Throwable t) {
            rethrow(t);
            return null;
        }
    }

    /**
     * Runs when a linked call site is first invoked. It decrypts the string for the passed int and
     * long, then retargets the site to a constant that ignores both arguments. Later calls through
     * that site skip decryption and return this value whatever they pass.
     */
    private static java.lang.Object bootstrapConstant(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, String name, java.lang.Object[] args) {
        String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, java.lang.Integer.TYPE, java.lang.Long.TYPE));
        return value;
    }

    /**
     * Creates a MutableCallSite whose first target collects the call's arguments into an Object[].
     * It forwards that array, after the lookup, the site and the name, to the handle from
     * constantBootstrapHandle, with explicitCastArguments adapting it to the requested type.
     * Failures are wrapped with the name and type.
     */
    private static java.lang.invoke.CallSite bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type) {
        java.lang.invoke.MutableCallSite callSite = new java.lang.invoke.MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(constantBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name), type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Throws any throwable, checked or not, without wrapping. The RuntimeException return type
     * only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links slot 0 on first use and invokes its target with (int, long). A linkage failure is
     * cached in the slot and rethrown on every later call.
     */
    private static java.lang.String decryptSite0(int i, long l) {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(0);
        if(linked == null)
            try {
                linked = BootstrapLinkage.keep(0, BootstrapLinkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(0, null, error);
            }
        try {
            return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches a static handle of this class with callSiteType's signature. Reflective
     * failures are converted to LinkageError before caching.
     */
    private static MethodHandle callSiteBootstrapHandle() {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(1);
        if(linked == null)
            try {
                linked = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(PluginMessageCheck.class, "", callSiteType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(failure));
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(1, null, error);
            }
        return (MethodHandle) linked.get();
    }

    private static MethodType callSiteType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The (int, long) to String shape each decryptSite call site must have. BootstrapLinkage.site
     * checks the linked target against it.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same as decryptSite0 but uses slot 2, so its constant is kept apart from the other sites.
     */
    private static java.lang.String decryptSite1(int i, long l) {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(2);
        if(linked == null)
            try {
                linked = BootstrapLinkage.keep(2, BootstrapLinkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(2, null, error);
            }
        try {
            return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern again, with slot 3.
     */
    private static java.lang.String decryptSite2(int i, long l) {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(3);
        if(linked == null)
            try {
                linked = BootstrapLinkage.keep(3, BootstrapLinkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(3, null, error);
            }
        try {
            return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    /**
     * Slot 4 caches a static handle with constantType's signature, the shape bootstrapConstant
     * has.
     */
    private static MethodHandle constantBootstrapHandle() {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(4);
        if(linked == null)
            try {
                linked = BootstrapLinkage.keep(4, MethodHandles.lookup().findStatic(PluginMessageCheck.class, "", constantType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = BootstrapLinkage.keep(4, null, BootstrapLinkage.failure(failure));
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(4, null, error);
            }
        return (MethodHandle) linked.get();
    }

    private static MethodType constantType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    /**
     * Holds either a resolved value or the LinkageError from resolving it. The cells array has
     * five slots, one per cached handle above.
     */
    private static final class BootstrapLinkage {
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry if threads race, and the entry read back
            // is returned, so all callers see the same value or error.
            cells.compareAndSet(index, null, new BootstrapLinkage(value, error));
            return (BootstrapLinkage) cells.get(index);
        }

        Object get() {
            // A cached error is rethrown on each access, so failed linkage is never retried.
            if(error != null)
                throw error;
            return value;
        }

        /**
         * Invokes a call-site bootstrap with (lookup, name, type) and checks that the result is a
         * CallSite whose target has exactly the type in arguments[2]. Failures other than Error
         * become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(! (made instanceof CallSite))
                    throw new ClassCastException();
                if(!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only a bootstrap with at least two parameters whose first is a Lookup.
                // Its result is cast to the Class in arguments[2] through an identity handle.
                if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, otherwise IncompatibleClassChangeError. A cause
         * that is already a LinkageError is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if(thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if(thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the decryptSite methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
