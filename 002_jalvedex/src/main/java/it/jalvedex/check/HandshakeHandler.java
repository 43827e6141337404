/*
 * Listens for incoming packets and, on a client handshake, settles the client's protocol version
 * and stores it and the requested next connection state on the packetevents User, logging each
 * step at debug level. The version comes from the handshake itself, or is replaced by ViaVersion's
 * per-user protocol or, failing that, by the ProtocolSupport bridge's per-address protocol. The
 * log text is read from a string table that the static initializer decrypts with DES; each
 * stringSiteN method resolves a MutableCallSite once, and its first call decrypts one entry and
 * rebinds the site to a constant. LinkageCell stores every resolved handle, call site or linkage
 * error in a shared 13-slot atomic array, so each is resolved at most once and later calls reuse
 * or rethrow it. The static initializer must finish before any string lookup, because it creates
 * both string tables.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketListenerAbstract;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.ConnectionState;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.viaversion.ViaVersionUtil;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.handshaking.client.WrapperHandshakingClientHandshake;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Registered as a packetevents listener; only onPacketReceive is overridden, and packets it does
 * not consume are handed to the superclass.
 */
public class HandshakeHandler
extends PacketListenerAbstract {

    /**
     * Starts false and is set to true during static initialization. While it is false, isBypassed
     * returns true and every received packet is handled as a handshake.
     */
    private static boolean ready = false;

    public static void setReady(boolean ready) {
        HandshakeHandler.ready = ready;
    }

    /**
     * Each method combines this value by XOR with its own constant to derive the key values it
     * uses. The static initializer and onPacketReceive both take part in this.
     */
    private static final long seed;
    /**
     * Ciphertext table built by the static initializer. Entries hold raw bytes as ISO-8859-1
     * characters, so each char maps back to exactly one byte.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled cache of plaintexts, the same length as the ciphertext table. A null slot
     * means that index has not been decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to an Object[3] holding that thread's Cipher, SecretKeyFactory and zero IV.
     * A thread creates these on first use in decryptString.
     */
    private static final Map threadCiphers;

    static {
        try {
            seed = 47021807076336L;
            threadCiphers = new HashMap<>(13);
            // The 64-bit key is split big-endian into the 8 DES key bytes below.
            long key = seed ^ 0x7B0E39110357L;
            HandshakeHandler.setReady(true);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Byte i keeps bits 63-8i down to 56-8i: shifting left by 8i moves that byte to
                // the top, and >>> 56 drops the rest. For a key of 0x0102030405060708 this yields
                // bytes 01 through 08.
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. CBC uses an all-zero 8-byte IV both here and in
            // decryptString.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // decrypt the string table, chunk by chunk, each chunk prefixed by its length
            String[] strings = new String[10];
            int count = 0;
            String data = "";
            int length = "".length();
            // The chunk length is held as a char and used as a number: '@' is 64.
            char chunkLength = '@';
            // Starts at -1 because each round first steps past the one-character length prefix.
            int offset = -1;
            decode: while (true) {
                ++offset;
                // A chunk is the chunkLength characters that follow the length prefix.
                String chunk = data.substring(offset, offset + chunkLength);
                int pass = -1;
                while (true) {
                    // Each chunk is decrypted as a whole, decoded with decodeUtf8 and interned
                    // before it is stored.
                    String decoded = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // A pass of -1 handles the first data segment and a pass of 0 the second.
                    // After a chunk, the next length is read from the character at the new offset,
                    // until the segment runs out.
                    switch (pass) {
                        case 0:
                            strings[count++] = decoded;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                break;
                            }
                            // Both tables are published only after the second segment ends, so
                            // decryptString never sees a partly built table.
                            encryptedStrings = strings;
                            decryptedStrings = new String[10];
                            break decode;
                        default:
                            strings[count++] = decoded;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                continue decode;
                            }
                            // When the first segment is exhausted, the loop state is reset for the
                            // second segment, whose first length is 16, and the pass is switched
                            // to 0.
                            data = "";
                            length = "".length();
                            chunkLength = '\u0010';
                            offset = -1;
                            break;
                    }
                    ++offset;
                    chunk = data.substring(offset, offset + chunkLength);
                    pass = 0;
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows any failure unchanged, including checked ones, so class initialization
            // fails with the original cause.
            throw HandshakeHandler.rethrow(throwable);
        }
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * True exactly when ready is false.
     */
    public static boolean isBypassed() {
        boolean isReady = HandshakeHandler.isReady();
        return !isReady;
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent packetEvent) {
        // Per-call key base. Each log lookup XORs it with a fixed constant to form the key
        // argument for its string site.
        long l = seed ^ 0x17ADC09C50DCL;
        boolean bypassed = HandshakeHandler.isBypassed();
        User user = packetEvent.getUser();
        // when bypassed, every packet is read as a handshake and then passed on
        if (!bypassed && packetEvent.getPacketType() != PacketType.Handshaking.Client.HANDSHAKE) {
            super.onPacketReceive(packetEvent);
            return;
        }
        InetSocketAddress address = packetEvent.getSocketAddress();
        // The wrapper reads the protocol version and the requested next state from the handshake
        // packet.
        WrapperHandshakingClientHandshake packet = new WrapperHandshakingClientHandshake(packetEvent);
        ConnectionState nextState = packet.getNextConnectionState();
        ClientVersion version = packet.getClientVersion();
        // Logs the remote host, port and the version the client announced.
        PacketEvents.getAPI().getLogManager().debug(HandshakeHandler.stringSite0(30888, 0x165F48D93F1B5A53L ^ l) + address.getHostString() + "" + address.getPort() + HandshakeHandler.stringSite1(4795, 0x73BDEEC0A6803042L ^ l) + version);
        // Breaking out of this block keeps whatever version is set at that point. ViaVersion is
        // consulted first, then the ProtocolSupport bridge; if neither is available, the
        // handshake's own version stands.
        resolve: {
            // Used first as a 0/1 availability flag and later as a protocol id. When bypassed,
            // both inner checks are skipped and this 0 or 1 goes straight to getById below.
            int available = ViaVersionUtil.isAvailable() ? 1 : 0;
            if (!bypassed) {
                if (available != 0) {
                    // ViaVersion's per-user protocol number replaces the handshake value, and the
                    // ProtocolSupport path is skipped.
                    version = ClientVersion.getById(ViaVersionUtil.getProtocolVersion(user));
                    PacketEvents.getAPI().getLogManager().debug(HandshakeHandler.stringSite2(21776, 0x7229C61F1642F7EEL ^ l) + address.getHostString() + "" + address.getPort() + HandshakeHandler.stringSite3(16106, 0x282989197D191C1DL ^ l) + version + HandshakeHandler.stringSite4(20054, 0x41C7350CB18FECAEL ^ l) + user.getUUID());
                    break resolve;
                }
                available = ProtocolSupportBridge.isAvailable() ? 1 : 0;
                // Neither integration is present, so the handshake's version is kept.
                if (available == 0) break resolve;
                // ProtocolSupport is looked up by the user's address rather than by the User
                // object.
                available = ProtocolSupportBridge.getProtocolVersion(user.getAddress());
            }
            version = ClientVersion.getById(available);
            PacketEvents.getAPI().getLogManager().debug(HandshakeHandler.stringSite5(5644, 0x1243AC9BA1C34F3L ^ l) + address.getHostString() + "" + address.getPort() + HandshakeHandler.stringSite6(16106, 0x282989197D191C1DL ^ l) + version);
        }
        // An unresolved version is only logged and is still stored on the user.
        if (version == ClientVersion.UNKNOWN) {
            PacketEvents.getAPI().getLogManager().debug(HandshakeHandler.stringSite7(1757, 0x5CA5475145A72420L ^ l) + address.getHostString() + "" + address.getPort() + HandshakeHandler.stringSite8(6514, 0x168C9B8BB21BB88L ^ l));
        }
        // The version is set before the connection state, so the user carries the right version
        // once it enters the next state.
        user.setClientVersion(version);
        PacketEvents.getAPI().getLogManager().debug(HandshakeHandler.stringSite9(14716, 0x7E4D371A1F4B1B8AL ^ l) + address.getHostString() + "" + address.getPort() + HandshakeHandler.stringSite10(17727, 0x2C0F638B6CDDE7C3L ^ l) + version.getReleaseName());
        user.setConnectionState(nextState);
        // When not bypassed, the handshake is consumed here and never reaches the superclass.
        if (!bypassed) {
            return;
        }
        super.onPacketReceive(packetEvent);
    }

    /**
     * Decodes bytes with the 1-, 2- and 3-byte UTF-8 layouts. The char array is sized to the byte
     * count, since no byte sequence yields more chars than bytes. Values below 192 are copied
     * as-is, which includes stray continuation bytes. Example: C3 A9 gives (0x03 << 6) | 0x29 =
     * 0xE9, and E2 82 AC gives (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
     */
    private static String decodeUtf8(byte[] bytes) {
        int length;
        int count = 0;
        int position = length = bytes.length;
        char[] chars = new char[position];
        int end = length;
        for (position = count; position < end; ++position) {
            int value;
            if ((value = 0xFF & bytes[position]) < 192) {
                chars[count++] = (char)value;
                continue;
            }
            if (value < 224) {
                char c = (char)(((char)(value & 0x1F) << 6) | (char)(bytes[++position] & 0x3F));
                chars[count++] = c;
                continue;
            }
            // A 3-byte lead with fewer than two bytes after it is dropped. With 5 bytes and a lead
            // at position 3, 3 >= 3 holds and the lead is skipped, while the next byte is still
            // processed as its own value.
            if (position >= length - 2) continue;
            char c = (char)(((char)(value & 0xF) << 12) | (char)(bytes[++position] & 0x3F) << 6);
            char c2 = (char)(c | (char)(bytes[++position] & 0x3F));
            chars[count++] = c2;
        }
        return new String(chars, 0, count);
    }

    /**
     * Returns the plaintext at an index derived from id and key, decrypting it on first request
     * and caching it for later calls. The key doubles as the DES key, split into bytes the same
     * way as in the static initializer.
     */
    private static String decryptString(int id, long key) {
        try {
            // Only the low 15 bits of the key affect the index. The result must fall inside the
            // table, or the array access throws and is rethrown.
            int index = id ^ (int)(key & 0x7FFFL) ^ 0x71D3;
            if (decryptedStrings[index] == null) {
                Object[] state;
                try {
                    // cipher objects are kept per thread
                    Long threadId = Thread.currentThread().getId();
                    state = (Object[])threadCiphers.get(threadId);
                    if (state == null) {
                        state = new Object[3];
                        state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        state[1] = SecretKeyFactory.getInstance("DES");
                        state[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, state);
                    }
                }
                catch (Exception e) {
                    // Failure to create the cipher objects is wrapped in a RuntimeException with
                    // an empty message.
                    throw new RuntimeException("", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(key >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)(key << i * 8 >>> 56);
                }
                DESKeySpec dESKeySpec = new DESKeySpec(keyBytes);
                // A fresh SecretKey is built and the cipher is re-initialized on every first
                // decryption, because the key varies from string to string.
                SecretKey secretKey = ((SecretKeyFactory)state[1]).generateSecret(dESKeySpec);
                ((Cipher)state[0]).init(2, secretKey, (IvParameterSpec)state[2]);
                byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
                // Once cached, later calls for the same index return without any cipher work.
                decryptedStrings[index] = decodeUtf8(((Cipher)state[0]).doFinal(encrypted));
            }
            return decryptedStrings[index];
        }
        catch (Throwable throwable) {
            throw HandshakeHandler.rethrow(throwable);
        }
    }

    /**
     * Runs as the initial target of a call site on its first invocation. arguments[0] and
     * arguments[1] are the int id and long key boxed from the stringSiteN call. It rebinds the
     * site to a constant that ignores both arguments, so later calls return the cached string
     * directly.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, Object[] arguments) {
        String value = HandshakeHandler.decryptString((Integer)arguments[0], (Long)arguments[1]);
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, Integer.TYPE, Long.TYPE));
        return value;
    }

    /**
     * Builds a MutableCallSite of the requested type. Its first target is the constant bootstrap
     * handle with lookup, site and name pre-bound and the remaining arguments gathered into an
     * Object[]; explicitCastArguments adapts that to the site's (int, long) String type.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(HandshakeHandler.constantBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, (Object)mutableCallSite, (Object)string), methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            // Failures while building the target are wrapped with the name and method type in the
            // message.
            throw new RuntimeException("" + "" + string + "" + methodType.toString(), exception);
        }
    }

    /**
     * Generic throw that lets a checked Throwable escape undeclared. The RuntimeException return
     * type lets callers write throw rethrow(t), although the method itself never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Resolves the bootstrapConstant handle once and keeps it in slot 12. A failed lookup is
     * stored as a LinkageError, so every later call throws the same error.
     */
    private static MethodHandle constantBootstrapHandle() {
        LinkageCell linkageCell = LinkageCell.cells.get(12);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(12, MethodHandles.lookup().findStatic(HandshakeHandler.class, "", HandshakeHandler.constantBootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkageCell = LinkageCell.keep(12, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(12, null, linkageError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    /**
     * Resolves the call site for slot 0 once through bootstrapHandle and then calls its current
     * target. Its first call decrypts; later calls get the constant.
     */
    private static String stringSite0(int id, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        CallSite callSite;
        if (linkageCell == null) {
            try {
                // LinkageCell.site checks that the result is a CallSite whose target has exactly
                // stringSiteType.
                linkageCell = LinkageCell.keep(0, LinkageCell.site(HandshakeHandler.bootstrapHandle(), MethodHandles.lookup(), "", HandshakeHandler.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)linkageCell.get();
            // invokeExact needs the exact (int, long) String signature, which the site type
            // guarantees.
            return (String)callSite.getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same as stringSite0 but uses slot 2, because slot 1 holds the bootstrap handle.
     */
    private static String stringSite1(int id, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        CallSite callSite;
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(2, LinkageCell.site(HandshakeHandler.bootstrapHandle(), MethodHandles.lookup(), "", HandshakeHandler.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)linkageCell.get();
            return (String)callSite.getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrapSite handle once and keeps it in slot 1, with failures stored as
     * LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(HandshakeHandler.class, "", HandshakeHandler.bootstrapSiteType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    /**
     * Signature (Lookup, String, MethodType) returning CallSite, matching bootstrapSite.
     */
    private static MethodType bootstrapSiteType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    /**
     * Signature (int, long) returning String, shared by every stringSiteN method and its call
     * site.
     */
    private static MethodType stringSiteType() {
        Class<?>[] classArray = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same pattern as stringSite0, using slot 3.
     */
    private static String stringSite2(int id, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        CallSite callSite;
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(3, LinkageCell.site(HandshakeHandler.bootstrapHandle(), MethodHandles.lookup(), "", HandshakeHandler.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)linkageCell.get();
            return (String)callSite.getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same pattern, using slot 4.
     */
    private static String stringSite3(int id, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(4);
        CallSite callSite;
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(4, LinkageCell.site(HandshakeHandler.bootstrapHandle(), MethodHandles.lookup(), "", HandshakeHandler.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(4, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)linkageCell.get();
            return (String)callSite.getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same pattern, using slot 5.
     */
    private static String stringSite4(int id, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(5);
        CallSite callSite;
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(5, LinkageCell.site(HandshakeHandler.bootstrapHandle(), MethodHandles.lookup(), "", HandshakeHandler.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(5, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)linkageCell.get();
            return (String)callSite.getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same pattern, using slot 6.
     */
    private static String stringSite5(int id, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(6);
        CallSite callSite;
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(6, LinkageCell.site(HandshakeHandler.bootstrapHandle(), MethodHandles.lookup(), "", HandshakeHandler.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(6, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)linkageCell.get();
            return (String)callSite.getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same pattern, using slot 7.
     */
    private static String stringSite6(int id, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(7);
        CallSite callSite;
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(7, LinkageCell.site(HandshakeHandler.bootstrapHandle(), MethodHandles.lookup(), "", HandshakeHandler.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(7, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)linkageCell.get();
            return (String)callSite.getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same pattern, using slot 8.
     */
    private static String stringSite7(int id, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(8);
        CallSite callSite;
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(8, LinkageCell.site(HandshakeHandler.bootstrapHandle(), MethodHandles.lookup(), "", HandshakeHandler.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(8, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)linkageCell.get();
            return (String)callSite.getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same pattern, using slot 9.
     */
    private static String stringSite8(int id, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(9);
        CallSite callSite;
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(9, LinkageCell.site(HandshakeHandler.bootstrapHandle(), MethodHandles.lookup(), "", HandshakeHandler.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(9, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)linkageCell.get();
            return (String)callSite.getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same pattern, using slot 10.
     */
    private static String stringSite9(int id, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(10);
        CallSite callSite;
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(10, LinkageCell.site(HandshakeHandler.bootstrapHandle(), MethodHandles.lookup(), "", HandshakeHandler.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(10, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)linkageCell.get();
            return (String)callSite.getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same pattern, using slot 11.
     */
    private static String stringSite10(int id, long key) {
        LinkageCell linkageCell = LinkageCell.cells.get(11);
        CallSite callSite;
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(11, LinkageCell.site(HandshakeHandler.bootstrapHandle(), MethodHandles.lookup(), "", HandshakeHandler.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(11, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)linkageCell.get();
            return (String)callSite.getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Signature (Lookup, MutableCallSite, String, Object[]) returning Object, matching
     * bootstrapConstant.
     */
    private static MethodType constantBootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Immutable holder for one resolved value or the LinkageError that resolving it produced.
     */
    private static final class LinkageCell {
        /**
         * Thirteen slots: 0 and 2 through 11 for the string sites, 1 for the bootstrap handle and
         * 12 for the constant bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        LinkageCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }

        /**
         * Rethrows the stored error on every call, so a failed resolution fails the same way each
         * time.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        /**
         * The first cell stored wins through compareAndSet. Returning what the slot now holds
         * makes racing threads all use that one cell.
         */
        static LinkageCell keep(int index, Object object, LinkageError linkageError) {
            cells.compareAndSet(index, null, new LinkageCell(object, linkageError));
            return cells.get(index);
        }

        /**
         * Turns a reflective failure into the matching LinkageError, preferring a LinkageError
         * cause. IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their Error forms, and anything else becomes IncompatibleClassChangeError, with the
         * underlying cause attached.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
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
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Invokes a bootstrap handle and requires a CallSite whose target type equals
         * arguments[2], the requested MethodType. Errors pass through unchanged; any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable bootstrapMethodError) {
                throw new BootstrapMethodError(bootstrapMethodError);
            }
        }

        /**
         * Requires a handle with at least two parameters and Lookup first. It invokes the handle
         * and casts the result to the class in arguments[2] through an identity handle, so a
         * mismatched result fails there.
         */
        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable bootstrapMethodError) {
                throw new BootstrapMethodError(bootstrapMethodError);
            }
        }
    }
}
