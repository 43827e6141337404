/*
 * Builds packetevents receive and send event objects, choosing the event class from the user's
 * current decoder or encoder connection state. When a state matches no case, the thrown message
 * begins with a string taken from a DES-encrypted table that the static initializer loads. Each
 * lookup goes through a MutableCallSite, which is linked lazily and kept in a StaticLinkCell slot.
 * On its first call the site decrypts the entry and caches it, then rebinds itself to return that
 * constant. Key material for every decryption is derived from the shared seed.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.exception.PacketProcessException;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.PacketConfigReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.PacketConfigSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.PacketHandshakeReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.PacketHandshakeSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.PacketPlaySendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.PacketStatusReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.PacketStatusSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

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

public class EventFactory
{

    /**
     * Picks the event subclass from cs.getDecoderState(). LOGIN maps to ReceiveEventQueued and
     * PLAY maps to ChatEvent, while the other states use the simple packetevents classes.
     */
    public static PacketReceiveEvent createReceiveEvent(Object packet, User cs, Object hdr, Object data,
                                                 boolean vmpc)
            throws PacketProcessException
    {
        // The default branch XORs its literal with this value, so the flags passed to the lookup
        // site depend on seed and on a constant specific to this method.
        long siteKey = seed ^ 0x7b678c8fcef1L;
        switch (cs.getDecoderState())
        {
            case HANDSHAKING:
                return new PacketHandshakeReceiveEvent(packet, cs, hdr, data, vmpc);
            case STATUS:
                return new PacketStatusReceiveEvent(packet, cs, hdr, data, vmpc);
            case LOGIN:
                return new ReceiveEventQueued(packet, cs, hdr, data, vmpc);
            case CONFIGURATION:
                return new PacketConfigReceiveEvent(packet, cs, hdr, data, vmpc);
            case PLAY:
                return new ChatEvent(packet, cs, hdr, data, vmpc);
            default:
                // The message is the looked-up prefix, then the unmatched state, then "!".
                throw new RuntimeException(decryptAtReceiveSite(28100, 0x248ef5a0f51341f4L ^ siteKey) + cs.getDecoderState() + "!");
        }
    }

    /**
     * This mirrors createReceiveEvent but switches on the encoder state. LOGIN maps to
     * SendEventQueued.
     */
    public static PacketSendEvent createSendEvent(Object packet, User cs, Object hdr, Object data,
                                               boolean crypto)
            throws PacketProcessException
    {
        // This has the same role as siteKey in createReceiveEvent, with a different constant, so
        // this method's lookup flags differ from the receive method's.
        long siteKey = seed ^ 0x1124722876f2L;
        switch (cs.getEncoderState())
        {
            case HANDSHAKING:
                return new PacketHandshakeSendEvent(packet, cs, hdr, data, crypto);
            case STATUS:
                return new PacketStatusSendEvent(packet, cs, hdr, data, crypto);
            case LOGIN:
                return new SendEventQueued(packet, cs, hdr, data, crypto);
            case CONFIGURATION:
                return new PacketConfigSendEvent(packet, cs, hdr, data, crypto);
            case PLAY:
                return new PacketPlaySendEvent(packet, cs, hdr, data, crypto);
            default:
                throw new RuntimeException(decryptAtSendSite(7305, 0x75b99cb2b27d88bbL ^ siteKey) + cs.getEncoderState() + "!");
        }
    }
    /**
     * Shared base for the static table key and both siteKey values, so changing it changes every
     * derived key.
     */
    private static final long seed;
    /**
     * Ciphertext entries, one per table slot, read back in decryptString as ISO-8859-1 bytes.
     */
    private static final String[] encryptedStrings;
    /**
     * Per-slot plaintext cache with the same length as the table; null means the slot has not been
     * decrypted yet.
     */
    private static final String[] stringCache;

    /**
     * Fields are assigned in order: seed, then threadCiphers, then the key derived from seed, then
     * the table. Any failure escapes through rethrow unchanged, so class initialization fails.
     */
    static
    {
        try
        {
            seed = 132266137862390L;
            threadCiphers = new HashMap(0xd);
            long key = seed ^ 0x6154e3195072L;
            Cipher decCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory sKF = SecretKeyFactory.getInstance("DES");
            byte[] sKB = new byte[0x8];
            // Key bytes are big-endian. Shifting left by n*8 and then unsigned right by 56
            // isolates byte n, so a key of 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            sKB[0x0] = (byte) (key >>> 56);
            for (int n = 0x1; n < 0x8; n++)
            {
                sKB[n] = (byte) ((key << (n * 0x8)) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            decCipher.init(0x2, sKF.generateSecret(new DESKeySpec(sKB)), new IvParameterSpec(new byte[0x8]));
            // The packed table is a sequence of length-prefixed encrypted chunks
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int packedLen = ""
                    .length();
            // The first chunk length is held here. Each later length is the char stored just
            // before its chunk.
            char chunkLen = '0';
            int of = -1;
            while (true)
            {
                of++;
                // ISO-8859-1 maps each char to one byte, which turns the text back into the raw
                // ciphertext bytes.
                String entry = decodeUtf8(decCipher.doFinal(packed.substring(of, of + chunkLen).getBytes("ISO-8859-1"))).intern();
                decoded[count++] = entry;
                if ((of += chunkLen) >= packedLen)
                {
                    break;
                }
                chunkLen = packed.charAt(of);
            }
            encryptedStrings = decoded;
            // The cache starts empty and is filled on demand by decryptString.
            stringCache = new String[2];
        }
        catch (Throwable tempVar)
        {
            throw rethrow(tempVar);
        }
    }

    /**
     * Decodes 1 to 3 byte sequences into chars. Any byte below 0xC0 is copied as is, including a
     * lone 0x80 to 0xBF byte.
     */
    private static String decodeUtf8(byte[] bytes)
    {
        char[] ec = new char[bytes.length];
        int idx = 0;
        char ch;
        for (int si = 0; si < bytes.length; si++)
        {

            int b = bytes[si] & 0xff;
            if (b < 0xc0)
            {
                ec[idx++] = (char) b;
            }
            else if (b < 0xe0)
            {
                // For a two-byte sequence the lead keeps its low 5 bits and the next byte its low
                // 6 bits. For example, 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
                ch = (char) b;
                ch = (char) ((ch & 0x1f) << 0x6);
                si++;
                b = bytes[si] & 0xff;
                ch |= (char) (b & 0x3f);
                ec[idx++] = ch;
            }
            else if ((si < bytes.length - 0x2))
            {
                ch = (char) b;
                ch = (char) ((ch & 0xf) << 0xc);
                si++;
                b = bytes[si] & 0xff;
                ch |= (char) ((b & 0x3f) << 0x6);
                si++;
                b = bytes[si] & 0xff;
                ch |= (char) (b & 0x3f);
                ec[idx++] = ch;
            }
        }
        // idx never exceeds bytes.length, so the array is big enough, and only the filled part
        // becomes the String.
        return new String(ec, 0x0, idx);
    }

    // Decrypts and caches the table entry selected by pos and the key bits of flags
    private static String decryptString(final int pos, long flags)
    {
        try
        {
            // The index mixes pos, the low 15 bits of flags and 0x2236. It must land in 0..1 or
            // the array access throws. For example, it is 0 when pos ^ 0x2236 equals those 15
            // bits.
            final int index = pos ^ (int) (flags & 0x7fff) ^ 0x2236;
            if (stringCache[index] == null)
            {
                Object[] cachedObjects;
                try
                {
                    // Cipher objects hold state and are not thread-safe, so each thread id gets
                    // its own Cipher, factory and IV.
                    final Long tId = Thread.currentThread().getId();
                    cachedObjects = (Object[]) threadCiphers.get(tId);
                    if (cachedObjects == null)
                    {
                        cachedObjects = new Object[3];
                        cachedObjects[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cachedObjects[1] = SecretKeyFactory.getInstance("DES");
                        cachedObjects[2] = new IvParameterSpec(new byte[0x8]);
                        threadCiphers.put(tId, cachedObjects);
                    }
                }
                catch (Exception ex)
                {
                    throw new RuntimeException("", ex);
                }
                byte[] sKB = new byte[0x8];
                // All 64 bits of flags become the DES key, laid out the same way as in the static
                // initializer.
                sKB[0x0] = (byte) (flags >>> 56);
                for (int n = 0x1; n < 0x8; n++)
                {
                    sKB[n] = (byte) ((flags << (n * 0x8)) >>> 56);
                }
                DESKeySpec sKS = new DESKeySpec(sKB);
                SecretKey sK = ((SecretKeyFactory) cachedObjects[1]).generateSecret(sKS);
                final Cipher decCipher = (Cipher) cachedObjects[0];
                decCipher.init(0x2, sK, (IvParameterSpec) cachedObjects[2]);
                // The table chars go back to bytes through ISO-8859-1. The decoded result is
                // stored so later calls skip decryption.
                final byte[] source = encryptedStrings[index].getBytes("ISO-8859-1");
                stringCache[index] = decodeUtf8(decCipher.doFinal(source));
            }
            return stringCache[index];
        }
        catch (Throwable tempVar)
        {
            throw rethrow(tempVar);
        }
    }

    /**
     * Maps a thread id (Long) to {Cipher, SecretKeyFactory, IvParameterSpec}.
     */
    private static final Map threadCiphers;

    // Resolves the string once, then pins the call site to the constant result
    private static Object bootstrapTarget(MethodHandles.Lookup caller, MutableCallSite into, String name,
                                          Object[] data)
    {
        // data holds the int and long call arguments, boxed and collected by the asCollector
        // adapter built in bootstrap.
        String aStr = decryptString(((Integer) data[0x0]).intValue(), ((Long) data[0x1]).longValue());
        // From now on the site ignores its (int, long) arguments and returns aStr. dropArguments
        // keeps the (int,long)String type so invokeExact still matches.
        into.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, aStr), 0x0, Integer.TYPE, Long.TYPE));
        return aStr;
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type)
    {
        // The site keeps the requested type, here (int,long)String from siteType.
        MutableCallSite into = new MutableCallSite(type);
        try
        {
            // caller, into and name are bound first, the remaining arguments are collected into
            // Object[], and explicitCastArguments adapts the boxing and the Object return to the
            // site type.
            into.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapTargetHandle().asCollector(Object[].class, type.parameterCount()), 0x0, caller, into, name), type));
        }
        catch (Exception ex)
        {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
        return into;
    }

    /**
     * The unchecked generic cast lets any Throwable, checked or not, be thrown undeclared.
     * Returning RuntimeException allows "throw rethrow(x)" for flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T) t;
    }

    /**
     * Slot 0 holds the receive method's call site. It is linked on first use, then its current
     * target is invoked.
     */
    private static String decryptAtReceiveSite(final int offset, final long lflags)
    {
        StaticLinkCell linked = StaticLinkCell.cells.get(0x0);
        if (linked == null)
        {
            try
            {
                // A LinkageError during linking is stored in the slot, so every later call
                // rethrows it through get().
                linked = StaticLinkCell.keep(0x0, StaticLinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError er)
            {
                linked = StaticLinkCell.keep(0x0, null, er);
            }
        }
        try
        {
            // invokeExact needs exactly the (int,long)String shape, which is why there is a String
            // cast and primitive arguments.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, lflags);
        }
        catch (Throwable tempVar)
        {
            throw StaticLinkCell.propagate(tempVar);
        }
    }

    /**
     * Slot 1 caches the handle for a static EventFactory method of type bootstrapType, which is
     * used to create call sites.
     */
    private static MethodHandle bootstrapHandle()
    {
        StaticLinkCell linked = StaticLinkCell.cells.get(0x1);
        if (linked == null)
        {
            try
            {
                linked = StaticLinkCell.keep(0x1, MethodHandles.lookup().findStatic(EventFactory.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException er)
            {
                // failure turns reflective exceptions into a LinkageError, so a slot holds either
                // a value or a LinkageError.
                linked = StaticLinkCell.keep(0x1, null, StaticLinkCell.failure(er));
            }
            catch (LinkageError er)
            {
                linked = StaticLinkCell.keep(0x1, null, er);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {

            return MethodType.methodType(CallSite.class, new Class[]{
                    MethodHandles.Lookup.class, String.class, MethodType.class});

    }

    private static MethodType siteType()
    {

            return MethodType.methodType(String.class, new Class[]{
                    Integer.TYPE, Long.TYPE});

    }

    /**
     * Same as decryptAtReceiveSite but uses slot 2, so the send method has its own call site and
     * its own pinned string.
     */
    private static String decryptAtSendSite(final int offset, final long lflags)
    {
        StaticLinkCell linked = StaticLinkCell.cells.get(0x2);
        if (linked == null)
        {
            try
            {
                linked = StaticLinkCell.keep(0x2, StaticLinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError er)
            {
                linked = StaticLinkCell.keep(0x2, null, er);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, lflags);
        }
        catch (Throwable tempVar)
        {
            throw StaticLinkCell.propagate(tempVar);
        }
    }

    /**
     * Slot 3 caches the handle that bootstrap binds as each site's first target.
     */
    private static MethodHandle bootstrapTargetHandle()
    {
        StaticLinkCell linked = StaticLinkCell.cells.get(0x3);
        if (linked == null)
        {
            try
            {
                linked = StaticLinkCell.keep(0x3, MethodHandles.lookup().findStatic(EventFactory.class, "", bootstrapTargetType()), null);
            }
            catch (ReflectiveOperationException er)
            {
                linked = StaticLinkCell.keep(0x3, null, StaticLinkCell.failure(er));
            }
            catch (LinkageError er)
            {
                linked = StaticLinkCell.keep(0x3, null, er);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapTargetType()
    {

            return MethodType.methodType(Object.class, new Class[]{
                    MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});

    }

    // Holds a lazily linked value or the linkage error that prevented it
    private static final class StaticLinkCell
    {

        /**
         * Four slots: 0 is the receive site, 1 the bootstrap handle, 2 the send site and 3 the
         * first-call target handle.
         */
        static final AtomicReferenceArray<StaticLinkCell> cells;

        static
        {
            final AtomicReferenceArray<StaticLinkCell> callSiteArray = new AtomicReferenceArray<StaticLinkCell>(0x4);
            cells = callSiteArray;
        }


        final Object value;
        final LinkageError error;

        StaticLinkCell(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the cell only into an empty slot. Racing threads then all read
         * back whichever cell won, not necessarily their own.
         */
        static StaticLinkCell keep(final int index, final Object value, final LinkageError error)
        {
            cells.compareAndSet(index, null, new StaticLinkCell(value, error));
            return cells.get(index);
        }

        /**
         * Returns the linked value, or throws the stored error again on every call.
         */
        Object get()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with args. It rejects a result that is not a CallSite and a target
         * type that differs from args[2], the requested MethodType. Errors pass through and other
         * Throwables become BootstrapMethodError.
         */
        static Object site(final MethodHandle handle, final Object... args)
        {
            try
            {
                final Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[0x2]))
                {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error tempVar)
            {
                throw tempVar;
            }
            catch (Throwable tempVar)
            {
                throw new BootstrapMethodError(tempVar);
            }
        }

        /**
         * Requires a handle whose first parameter is a Lookup and that takes at least two
         * parameters. The result is passed through an identity handle of the Class in args[2].
         */
        static Object constant(final MethodHandle handle, final Object... args)
        {
            try
            {
                if (handle.type().parameterCount() < 0x2 || handle.type().parameterType(0x0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[0x2]).invoke(handle.invokeWithArguments(args));
            }
            catch (Error tempVar)
            {
                throw tempVar;
            }
            catch (Throwable tempVar)
            {
                throw new BootstrapMethodError(tempVar);
            }
        }

        /**
         * Maps reflective failures to the matching LinkageError, and later checks override earlier
         * ones. For example, a cause-less NoSuchMethodException becomes a NoSuchMethodError whose
         * cause is that exception. An existing LinkageError cause is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException ex)
        {
            if (ex.getCause() instanceof LinkageError)
            {
                return (LinkageError) ex.getCause();
            }
            LinkageError linkError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
            {
                linkError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException)
            {
                linkError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException)
            {
                linkError = new NoSuchFieldError(ex.getMessage());
            }
            linkError.initCause(ex.getCause() == null ? ex : ex.getCause());
            return linkError;
        }

        /**
         * Uses the same unchecked-cast technique as rethrow, so a Throwable raised by an invoked
         * target reaches the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException propagate(Throwable tempVar) throws T
        {
            throw (T) tempVar;
        }
    }
}
