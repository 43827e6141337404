/*
 * Registers each connecting player with the player registry and inserts a handler into the
 * player's Netty pipeline once the login-success packet has gone out. A disconnect removes the
 * user again. Keys pass between methods as XOR chains over the class seed, so the static
 * initializer must set the seed first. The fixed text in the debug and warning messages, and the
 * pipeline entry names, come from a DES-encrypted string table. The lookupString methods read that
 * table through lazily linked call sites that cache each decrypted value.
 */
package it.jalvedex.anticheat;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.PlayerRegistry;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketListenerAbstract;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.UserDisconnectEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * packetevents calls these overrides for every user's send and disconnect events, so they can run
 * on many connection threads at once.
 */
public class LoginInjector extends PacketListenerAbstract {

    /**
     * Assigned once, at the end of the static initializer, from the decrypted table via
     * lookupString0.
     */
    private static final String tag;

    private final LpxPluginImpl plugin;
    private final PlayerRegistry registry;

    /**
     * The plugin supplies logging, configuration and the listener manager. The registry holds the
     * user-to-player mapping that handleLogin fills and onUserDisconnect clears.
     */
    public LoginInjector(LpxPluginImpl plugin, PlayerRegistry registry) {
        this.plugin = plugin;
        this.registry = registry;
    }

    @Override
    public void onUserDisconnect(UserDisconnectEvent event) {
        // Pairs with addPlayer in handleLogin, so a user who reconnects starts without a stale
        // player entry.
        registry.uninject(event.getUser());
    }

    @Override
    public void onPacketSend(PacketSendEvent sendEvent) {
        // The early return needs both conditions: wrappers are present and the packet is not
        // LOGIN_SUCCESS. So when getWrappers returns null, every sent packet schedules the task
        // below, not just the login packet.
        if (PlayerRegistryImpl.getWrappers() != null && sendEvent.getPacketType() != PacketType.Login.Server.LOGIN_SUCCESS) {
            return;
        }
        // Runs from the after-send task list, so the pipeline changes once this packet has been
        // sent rather than while it is still being handled.
        sendEvent.getTasksAfterSend().add(() -> {
            // handleLogin XORs its key with seed again, and seed ^ (seed ^ x) = x. The key it ends
            // up with therefore depends only on the two constants here, not on the seed value.
            long taskKey = seed ^ 0x7178ab1f43d7L;
            long loginKey = taskKey ^ 0x2811a8bd3e96L;
            User user = sendEvent.getUser();
            Channel channel = (Channel) sendEvent.getChannel();
            // Argument order must be key, user, channel, matching the casts at the top of
            // handleLogin.
            handleLogin(new Object[]{loginKey, user, channel});
        });
    }

    // arguments: key, user, channel
    private void handleLogin(Object[] args) {
        // The casts throw ClassCastException if a caller packs the array in a different order or
        // boxes the key as anything but Long.
        long key = (Long) args[0];
        User user = (User) args[1];
        Channel channel = (Channel) args[2];
        // Undoes the seed XOR the caller applied; the keys below are all derived from this result.
        key = seed ^ key;
        // One key feeds three derived keys, each an XOR with its own constant: one for
        // logDebugMessage, one forwarded to injectHandler (which strips the seed again), and one
        // for the new player object.
        long debugKey = key ^ 0x3a8075862394L;
        long injectKey = key ^ 0x2febfd6aae40L;
        long playerKey = key ^ 0x28b1f07d21d9L;
        UUID uuid = user.getUUID();
        PacketWrapper[] wrappers = PlayerRegistryImpl.getWrappers();
        // The message is passed as a Supplier, so the table lookup and string building run only if
        // and when logDebugMessage calls get.
        this.plugin.logDebugMessage(new Object[]{debugKey, (Supplier<String>) () -> {
            long messageKey = seed ^ 0x351a2678a77bL;
            return Thread.currentThread().getName() + lookupString1(32457, 0x533ec1598927ea31L ^ messageKey) + uuid;
        }});

        ProtocolPlayer player = new ProtocolPlayerImpl(this.plugin, playerKey, user);

        // addPlayer returns the player already stored for this user, if any. The warning only
        // reports the replacement: the new player is still bedrock-checked and injected below.
        ProtocolPlayer existingPlayer = this.registry.addPlayer(user, player);
        if (existingPlayer != null) {
            this.plugin.getLogger().warning(lookupString2(19817, 0x73da01004bb6115fL ^ key) + user.getName() + lookupString3(20731, 0x7551a5a631690cc7L ^ key));
        }
        // On the key >= 0 path this is replaced with the four-element argument array that
        // injectHandler unpacks.
        Object[] injectArgs = wrappers;
        if (key >= 0L) {
            // The player is marked as Bedrock only when wrappers exist, the config enables bedrock
            // detection, and the UUID's upper 64 bits are all zero. For example, a UUID beginning
            // 00000000-0000-0000- qualifies; any other prefix does not.
            if (wrappers != null
                    && this.plugin.getConfigHolder(new Object[0]).getDataStore(new Object[0]).isBedrockDetection(new Object[0])
                    && uuid.getMostSignificantBits() == 0L) {
                player.setBedrock(true);
            }
            // Order channel, user, player, key matches the casts at the top of injectHandler.
            injectArgs = new Object[]{channel, user, player, injectKey};
        }
        injectHandler(injectArgs);
    }

    // arguments: channel, user, player, key
    public void injectHandler(Object[] args) {
        Channel channel = (Channel) args[0];
        User user = (User) args[1];
        ProtocolPlayer player = (ProtocolPlayer) args[2];
        long key = (Long) args[3];
        // Same seed removal as in handleLogin; debugKey and handlerKey are derived from the
        // unmasked value.
        key = seed ^ key;
        long debugKey = key ^ 0x23cef32b9f2fL;
        long handlerKey = key ^ 0x1f1f70107424L;
        PacketWrapper[] wrappers = PlayerRegistryImpl.getWrappers();
        this.plugin.logDebugMessage(new Object[]{debugKey, (Supplier<String>) () -> {
            long messageKey = seed ^ 0x1d06b3e1fd28L;
            return Thread.currentThread().getName() + lookupString4(31101, 0x61a7dba029cfb7d7L ^ messageKey) + user.getName() + " " + user.getUUID();
        }});
        ChannelPipeline pipeline = channel.pipeline();

        // pipeline.get returns null when no entry has this name, which picks the branch below.
        ChannelHandler handler = pipeline.get(lookupString5(9040, 0x73626ee06f5ec3d5L ^ key));
        // Three cases. If wrappers exist and the named handler is present, it is removed and then
        // added again below. If wrappers exist and no handler is present, a new InjectedHandler is
        // built. If wrappers are null, a new handler is built after the call below. In the first
        // branch a key <= 0 returns before anything is added.
        if (wrappers == null || handler != null) {
            if (wrappers != null) {
                // re-adds the existing handler at its expected position
                pipeline.remove(handler);
            }
            if (key <= 0L) {
                return;
            }
            if (wrappers == null) {
                PacketWrapper.JJ(new String[2]);
                handler = new InjectedHandler(this.plugin, handlerKey, player);
            }
        } else {
            handler = new InjectedHandler(this.plugin, handlerKey, player);
        }
        // Netty's addAfter throws if the base entry is missing or if the new entry's name is
        // already in the pipeline. Removing the old handler above is what keeps a repeat injection
        // from failing on a duplicate.
        pipeline.addAfter(lookupString6(16302, 0x195a43e586de5f2aL ^ key), lookupString7(32045, 0x11b2f62104489dadL ^ key), handler);
        this.plugin.logDebugMessage(new Object[]{debugKey, (Supplier<String>) () -> {
            long messageKey = seed ^ 0x58e8cee3380aL;
            // toMap lists the entries in pipeline order, so this debug line shows where the
            // handler landed.
            return user.getName() + lookupString8(11581, 0x50812ed40e9226b0L ^ messageKey) + pipeline.toMap();
        }});
        // Passes the player's id, the calling thread and the channel's event loop, in that order,
        // to the listener manager after the handler is in place.
        this.plugin.getListenerManager(new Object[0]).releaseThreadTask(new Object[]{player.getUniqueId(), Thread.currentThread(), channel.eventLoop()});
    }

    // Decrypts the string table read by the lookupString sites.
    static {
        // Any Throwable, checked or not, is rethrown unchanged through rethrow. The JVM then fails
        // class initialization, and every later use of this class fails with it.
        try {
            // Must be assigned before anything else, because the key derivation below and every
            // instance method's key arithmetic read it.
            seed = 60084374147835L;
            // Maps a thread id to that thread's own cipher objects; decryptString fills it lazily.
            threadCiphers = new HashMap<>(13);
            long key = LoginInjector.seed ^ 0xe0cd2eb5c03L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Unpacks the long big-endian: byte i is (key << 8*i) >>> 56. For example,
            // 0x0102030405060708 gives the bytes 01, 02, …, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is fixed at eight bytes, so every chunk is
            // decrypted independently with the same key and IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Holds all nine table entries, in the order the chunks are read; decryptString
            // indexes this table by slot.
            String[] decrypted = new String[9];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            char chunkLength = 24;
            // Chunk layout: the first chunk has an implied length, and each later chunk is
            // preceded by one char holding its length. Starting at -1, the ++offset step lands on
            // the first chunk's start. For a 24-char first chunk, offset reaches 24 after it,
            // charAt(24) gives the next length L, and the next chunk is substring(25, 25 + L).
            int offset = -1;

        chunks:
            while (true) {
                ++offset;
                String chunk = data.substring(offset, offset + chunkLength);
                // state -1 marks the first data segment and 0 the second. When the first segment
                // runs out, the default branch switches to the second segment with a different
                // first-chunk length.
                int state = -1;

                while (true) {
                    // ISO-8859-1 maps each char to exactly one byte, so the chunk's chars are the
                    // ciphertext bytes unchanged; intern shares equal decrypted strings.
                    String value = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        case 0:
                            decrypted[count++] = value;
                            offset += chunkLength;
                            if (offset < dataLength) {
                                chunkLength = data.charAt(offset);
                                break;
                            }

                            // Reached only when the second segment is exhausted: the table is
                            // published, the cache is sized to match it, and tag is read through
                            // the normal lookup path, which needs both arrays set.
                            encryptedStrings = decrypted;
                            decryptCache = new String[9];
                            tag = lookupString0(23302, 0x2034bef855413485L ^ key);
                            break chunks;
                        default:
                            decrypted[count++] = value;
                            offset += chunkLength;
                            if (offset < dataLength) {
                                chunkLength = data.charAt(offset);
                                continue chunks;
                            }

                            data = "";
                            dataLength = data.length();
                            chunkLength = 56;
                            offset = -1;
                            break;
                    }

                    ++offset;
                    chunk = data.substring(offset, offset + chunkLength);
                    state = 0;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8-style sequences. For example, the bytes C3 A9 give
     * ((0xC3 & 31) << 6) | (0xA9 & 63) = 0xE9. Bytes below 0xC0 are copied as single chars, and a
     * three-byte lead with fewer than two bytes after it is dropped, so the result can be shorter
     * than the input.
     */
    private static String decodeUtf8(byte[] src) {
        int dst = 0;
        int len = src.length;
        char[] carr = new char[len];

        for (int idx = 0; idx < len; ++idx) {
            int b1 = src[idx] & 255;
            if (b1 < 192) {
                carr[dst++] = (char) b1;
            } else if (b1 < 224) {
                char cx = (char) (((char) (b1 & 31)) << 6);
                ++idx;
                cx = (char) (cx | (char) (src[idx] & 63));
                carr[dst++] = cx;
            } else if (idx < len - 2) {
                char cx = (char) (((char) (b1 & 15)) << 12);
                ++idx;
                cx = (char) (cx | ((char) (src[idx] & 63)) << 6);
                ++idx;
                cx = (char) (cx | (char) (src[idx] & 63));
                carr[dst++] = cx;
            }
        }

        return new String(carr, 0, dst);
    }

    /**
     * Turns the call-site arguments into a table index and a DES key, decrypting each slot at most
     * once and serving later calls from decryptCache.
     */
    private static String decryptString(int slot, long tag) {
        try {
            // The index is the given slot XOR the low 15 bits of tag XOR a fixed constant, so both
            // arguments must match what the caller encoded.
            slot ^= (int) (tag & 32767L);
            slot ^= 8575;
            if (decryptCache[slot] == null) {
                Object[] cipherCtx;
                try {
                    // Cipher objects keep state between init and doFinal, so each thread gets its
                    // own set, keyed by thread id.
                    Long tid = Thread.currentThread().getId();
                    cipherCtx = (Object[]) LoginInjector.threadCiphers.get(tid);
                    if (cipherCtx == null) {
                        cipherCtx = new Object[3];
                        cipherCtx[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherCtx[1] = SecretKeyFactory.getInstance("DES");
                        cipherCtx[2] = new IvParameterSpec(new byte[8]);
                        LoginInjector.threadCiphers.put(tid, cipherCtx);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }

                // Same big-endian byte split as the static initializer; the tag itself is the DES
                // key.
                byte[] keyData = new byte[8];
                keyData[0] = (byte)(int)(tag >>> 56);

                for (int i = 1; i < 8; ++i) {
                    keyData[i] = (byte)(int)(tag << i * 8 >>> 56);
                }

                DESKeySpec keySpec = new DESKeySpec(keyData);
                SecretKey secretKey = ((SecretKeyFactory) cipherCtx[1]).generateSecret(keySpec);
                ((Cipher) cipherCtx[0]).init(2, secretKey, (IvParameterSpec) cipherCtx[2]);
                // Table strings hold ciphertext as ISO-8859-1 chars, so getBytes restores the
                // exact bytes.
                byte[] cipherBytes = encryptedStrings[slot].getBytes("ISO-8859-1");
                decryptCache[slot] = decodeUtf8(((Cipher) cipherCtx[0]).doFinal(cipherBytes));
            }

            return decryptCache[slot];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Set first in the static initializer; every key in this class is an XOR chain over this
     * value.
     */
    private static final long seed;

    /**
     * Encrypted table entries, indexed by the slot that decryptString computes.
     */
    private static final String[] encryptedStrings;

    /**
     * Parallel to encryptedStrings; null means the slot has not been decrypted yet.
     */
    private static final String[] decryptCache;

    private static final Map threadCiphers;

    /**
     * Its type matches the call-site target that bootstrapCallSite builds: typeArgs carries the
     * site's int slot and long tag. After decrypting, it relinks the site to a constant handle
     * that ignores both arguments, so later calls return the cached string without decryption. The
     * value is also returned for this first call.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lk, MutableCallSite site, String name, Object[] typeArgs) {
        int slot = ((Integer) typeArgs[0]).intValue();
        long tag = ((Long) typeArgs[1]).longValue();
        String value = decryptString(slot, tag);
        MethodHandle constantHandle = MethodHandles.constant(String.class, value);
        constantHandle = MethodHandles.dropArguments(constantHandle, 0, new Class[]{Integer.TYPE, Long.TYPE});
        site.setTarget(constantHandle);
        return value;
    }

    /**
     * The site starts pointing at the handle from bootstrapHandle1, whose type is the signature
     * constantType describes. asCollector packs the site's arguments into an Object[],
     * insertArguments fixes the lookup, site and name in front, and explicitCastArguments restores
     * the exact (int, long) to String type invokeExact needs.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lk, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle handle = bootstrapHandle1().asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, new Object[]{lk, site, name});
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
            return site;
        } catch (Exception ex) {
            throw new RuntimeException((new StringBuilder()).append("").append("").append(name).append("").append(type.toString()).toString(), ex);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception leave a method that does not declare it.
     * The RuntimeException return type lets callers write throw rethrow(t) so the compiler sees
     * the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links its call site on first use and caches it in cell 0. keep uses compareAndSet, so
     * threads that race here all end up with the same site. A LinkageError is cached too, and get
     * rethrows it on every later call instead of retrying.
     */
    private static String lookupString0(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact requires the exact (int, long) to String type; the String cast and the
            // primitive parameters supply it, matching stringType.
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches in cell 1 the bootstrap handle that every lookupString method passes to
     * CallSiteLinkage.site. Reflection failures are converted to the matching LinkageError and
     * cached in its place.
     */
    private static MethodHandle stringBootstrap() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LoginInjector.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite: the signature bootstrapCallSite has.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, array);
    }

    /**
     * The (int, long) to String type every string call site must have; site checks the linked
     * target against it.
     */
    private static MethodType stringType() {
        final Class<?>[] array = new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, array);
    }

    /**
     * Same linking pattern as lookupString0, using cell 2.
     */
    private static String lookupString1(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String lookupString2(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String lookupString3(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String lookupString4(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern with cell 6; injectHandler uses it for the pipeline name it looks up before
     * injecting.
     */
    private static String lookupString5(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String lookupString6(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String lookupString7(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern with cell 9, the last string cell. Cells 1 and 10 hold the two bootstrap
     * handles.
     */
    private static String lookupString8(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches in cell 10 the handle bootstrapCallSite places behind each new site; its type comes
     * from constantType.
     */
    private static MethodHandle bootstrapHandle1() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(10);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(10, MethodHandles.lookup().findStatic(LoginInjector.class, "", constantType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = CallSiteLinkage.keep(10, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * (Lookup, MutableCallSite, String, Object[]) returning Object: the signature
     * bootstrapConstant has.
     */
    private static MethodType constantType() {
        final Class<?>[] array = new Class[4];
        array[0] = MethodHandles.Lookup.class;
        array[1] = MutableCallSite.class;
        array[2] = String.class;
        array[3] = Object[].class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Write-once holder for a linked value or the LinkageError that replaced it. Each of the
     * eleven cells is filled at most once.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(11);
        }

        CallSiteLinkage(final Object o, final LinkageError error) {
            value = o;
            this.error = error;
        }

        static CallSiteLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet writes only into an empty cell, and the read after it returns
            // whichever holder won. A thread that loses the race discards its own result.
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, linkageError));
            return CallSiteLinkage.cells.get(n);
        }

        Object get() {
            // A cached failure is thrown again on every access, so the lookup never retries
            // linking.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap with (lookup, name, type), mirroring invokedynamic linkage. The result
         * must be a CallSite whose target type equals array[2], the requested type. Errors pass
         * through unchanged, and any other Throwable becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only bootstraps whose first parameter is a Lookup and that take at least two
         * parameters. The result is passed through an identity handle for the class in array[2],
         * which checks it against that type.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception is mapped by kind:
         * illegal access, missing method and missing field each get their matching Error, and
         * anything else gets IncompatibleClassChangeError. The cause is kept, or the exception
         * itself when it has none.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError initCause = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                initCause = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                initCause = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                initCause = new NoSuchFieldError(ex.getMessage());
            }
            initCause.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return initCause;
        }

        /**
         * Same unchecked rethrow as the outer class's rethrow, used by the lookupString methods to
         * rethrow invocation failures unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
