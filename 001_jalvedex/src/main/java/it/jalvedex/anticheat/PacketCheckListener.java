/*
 * Filters game packets for a server-side check system built on packetevents. Each received packet
 * is counted against a limit, recorded as the player's last packet, and then checked in up to
 * three passes: as a raw buffer, as a play event, and as a typed wrapper built from a per-type
 * factory table. Item-stack and NBT decode events are traced back to the received packet they
 * belong to and checked the same way, while on servers at or below 1.12.2 outgoing tab completions
 * are pruned for players without bypass. Every pass ends in runChecks, which applies the player's
 * verdict to the event, and each handler reads the shared wrapper array from RedstoneRailListener
 * to pick its path. Runtime strings are decrypted lazily through call sites cached in CallLinkage.
 */
package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.ReceivedPacket;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketListenerAbstract;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.ProtocolPacketEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.ItemStackDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.NBTDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.PacketPlayReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.VersionComparison;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCraftRecipeRequest;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCreativeInventoryAction;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEditBook;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPickItemFromBlock;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPickItemFromEntity;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSelectBundleItem;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSetDisplayedRecipe;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUpdateSign;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTabComplete;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The constructor registers a PacketForwarder that wraps this instance with the packetevents event
 * manager, and every handler resolves players through the registry of the host plugin.
 */
public class PacketCheckListener extends PacketListenerAbstract {

    /**
     * Maps each handled client packet type to a constructor that decodes the event into a typed
     * wrapper. handlePacketReceive returns before the typed pass for any type missing here, so a
     * packet type gets typed checks only once it is registered. The map is filled in the static
     * initializer, and nothing else in this class writes to it.
     */
    protected static final Map<PacketTypeCommon, Function<PacketReceiveEvent, PacketWrapper<?>>> wrapperFactories;

    /**
     * Owning plugin: supplies the player registry used to find the ProtocolPlayer for a user, and
     * the config that hasBypassPermission consults.
     */
    private final LpxPluginImpl host;
    /**
     * True when the server runs 1.12.2 or older. It is set once in the constructor and read only
     * by onPacketSend, which returns at once on newer servers.
     */
    private final boolean legacyServer;
    /**
     * Mixed by XOR into every call key. A caller XORs constants with it and the callee XORs it
     * back out, so the net value passed between handlers depends only on the constants.
     */
    private static final long xorKey;
    /**
     * Output of the first decryption pass in the static initializer. decryptString turns an entry
     * back into bytes with ISO-8859-1 and decrypts it a second time with a key taken from the
     * caller's seed.
     */
    private static final String[] encryptedStrings;
    /**
     * Per-slot cache of decryptString results, parallel to encryptedStrings. A null entry means
     * that slot has not been decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Per-thread cipher tools keyed by thread id. Each value is an array of a Cipher, a
     * SecretKeyFactory and an IV spec, so a Cipher instance is used only by the thread that
     * created it.
     */
    private static final Map cipherCache;
    /**
     * Cap on the per-player packet count. handlePacketReceive increments the count only while it
     * is below this value, so the count stops at the limit instead of growing further.
     */
    private static final long packetLimit;

    // Decrypts the string table and the packet limit, then registers the wrapper factories
    static {
        // Any failure below, including checked crypto exceptions, is passed on unchanged by
        // rethrow and aborts class initialization.
        try {
            xorKey = 108597812936590L;
            cipherCache = new HashMap<>(13);
            // Derives the DES key material for the string table from xorKey. The same seed also
            // keys the NoPadding cipher further down.
            long keySeed = xorKey ^ 0x5708861d9097L;
            Cipher instance;
            Cipher cipher = instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Key bytes are the eight bytes of keySeed, most significant first: byte i is the seed
            // shifted left by 8*i and then right by 56. For example, a seed of 0x0102030405060708
            // yields the bytes 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (int) (keySeed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keySeed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. CBC needs an eight-byte IV, which is supplied here as
            // a new array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[2];
            int count = 0;
            String blob = "";
            int length = ""
                    .length();
            // The blob is read as length-prefixed chunks. The first chunk is 0x18 chars long, and
            // after each chunk one char gives the next chunk's length, which pos++ then steps
            // over. The first chunk covers indices 0 to 23, the char at 24 holds the next length
            // n, and the next chunk covers 25 to 24+n.
            char chunkLength = '\u0018';
            int pos = -1;
            while (true) {
                pos++;
                // ISO-8859-1 maps each char to exactly one byte, so chunk chars become ciphertext
                // bytes one for one. The plaintext is then decoded from modified UTF-8 and
                // interned.
                String decoded = decodeModifiedUtf8(instance.doFinal(blob.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings[count++] = decoded;
                // The loop stops once pos reaches the end of the blob, so a chunk ending exactly
                // at the end is the last one read.
                if ((pos += chunkLength) >= length) {
                    break;
                }
                chunkLength = blob.charAt(pos);
            }
            encryptedStrings = strings;
            decryptedStrings = new String[2];
            Cipher rawCipher;
            // A second cipher, without padding, is keyed from the same seed so its output keeps
            // the exact block length needed for the eight-byte limit.
            Cipher noPaddingCipher = rawCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory rawKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] rawKeyBytes = new byte[8];
            rawKeyBytes[0] = (byte) (int) (keySeed >>> 56);
            for (int j = 1; j < 8; j++) {
                rawKeyBytes[j] = (byte) (int) (keySeed << j * 8 >>> 56);
            }
            noPaddingCipher.init(2, rawKeyFactory.generateSecret(new DESKeySpec(rawKeyBytes)), new IvParameterSpec(new byte[8]));
            long limitSeed = -3699360337469544914L;
            byte[] limitBytes = rawCipher.doFinal(new byte[]{});
            // The first eight decrypted bytes are packed big-endian into a long. Masking each byte
            // with 0xff stops sign extension, so a byte of 0x80 contributes 0x80 at its position
            // rather than 0xffffff80.
            packetLimit = (limitBytes[0] & 0xffL) << 56 | (limitBytes[1] & 0xffL) << 48 | (limitBytes[2] & 0xffL) << 40 | (limitBytes[3] & 0xffL) << 32
                    | (limitBytes[4] & 0xffL) << 24 | (limitBytes[5] & 0xffL) << 16 | (limitBytes[6] & 0xffL) << 8 | limitBytes[7] & 0xffL;
            wrapperFactories = new HashMap<>();
            // Each constructor reference decodes the received event. Only the types listed here
            // get a typed wrapper and the third check pass.
            wrapperFactories.put(PacketType.Play.Client.CLICK_WINDOW, WrapperPlayClientClickWindow::new);
            wrapperFactories.put(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION, WrapperPlayClientCreativeInventoryAction::new);
            wrapperFactories.put(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT, WrapperPlayClientPlayerBlockPlacement::new);
            wrapperFactories.put(PacketType.Play.Client.UPDATE_SIGN, WrapperPlayClientUpdateSign::new);
            // All four movement packets map to WrapperPlayClientPlayerFlying. handlePacketReceive
            // also rewrites their type to PLAYER_FLYING before the lookup, so only the
            // PLAYER_FLYING entry is consulted for them.
            wrapperFactories.put(PacketType.Play.Client.PLAYER_FLYING, WrapperPlayClientPlayerFlying::new);
            wrapperFactories.put(PacketType.Play.Client.PLAYER_POSITION, WrapperPlayClientPlayerFlying::new);
            wrapperFactories.put(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION, WrapperPlayClientPlayerFlying::new);
            wrapperFactories.put(PacketType.Play.Client.PLAYER_ROTATION, WrapperPlayClientPlayerFlying::new);
            wrapperFactories.put(PacketType.Play.Client.PLUGIN_MESSAGE, WrapperPlayClientPluginMessage::new);
            wrapperFactories.put(PacketType.Play.Client.TAB_COMPLETE, WrapperPlayClientTabComplete::new);
            wrapperFactories.put(PacketType.Play.Client.EDIT_BOOK, WrapperPlayClientEditBook::new);
            wrapperFactories.put(PacketType.Play.Client.PLAYER_DIGGING, WrapperPlayClientPlayerDigging::new);
            wrapperFactories.put(PacketType.Play.Client.CRAFT_RECIPE_REQUEST, WrapperPlayClientCraftRecipeRequest::new);
            wrapperFactories.put(PacketType.Play.Client.SET_DISPLAYED_RECIPE, WrapperPlayClientSetDisplayedRecipe::new);
            wrapperFactories.put(PacketType.Play.Client.SELECT_BUNDLE_ITEM, WrapperPlayClientSelectBundleItem::new);
            wrapperFactories.put(PacketType.Play.Client.PICK_ITEM_FROM_BLOCK, WrapperPlayClientPickItemFromBlock::new);
            wrapperFactories.put(PacketType.Play.Client.PICK_ITEM_FROM_ENTITY, WrapperPlayClientPickItemFromEntity::new);
        } catch (Throwable thrown) {
            // rethrow passes any Throwable on unchanged. Thrown from a static initializer, a
            // checked exception or a RuntimeException surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Captures the host plugin and the server version, registers a forwarding listener, and makes
     * sure the shared wrapper array exists. The event manager receives a PacketForwarder wrapping
     * this instance, not this listener itself.
     */
    public PacketCheckListener(short clockHour, int clockMinute, LpxPluginImpl guard, int clockSecond) {
        super();
        long keyMix = ((long) clockHour << 48 | (long) clockMinute << 32 >>> 16 | (long) clockSecond << 48 >>> 48) ^ PacketCheckListener.xorKey;
        this.host = guard;
        this.legacyServer = PacketEvents.getAPI()
                .getServerManager()
                .getVersion()
                .is(VersionComparison.OLDER_THAN_OR_EQUALS, ServerVersion.V_1_12_2);
        PacketWrapper[] wrappers = RedstoneRailListener.getCachedWrappers();
        PacketEvents.getAPI().getEventManager().registerListener(new PacketForwarder(this));
        PacketWrapper[] wrappersCopy = wrappers;
        try {
            // When the TY() call returns null, a one-element array is installed as the shared
            // cached wrappers. Every handler copies this array into a local at its start and takes
            // its normal path when the array is non-null.
            if (PacketWrapper.TY() == null) {
                RedstoneRailListener.setCachedWrappers(new PacketWrapper[1]);
            }
            return;
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        // Once handlePacketReceive XORs xorKey back out, only the two constants remain. Both fit
        // in 48 bits, so the result is positive and the callKey < 0 branches there are not taken
        // from this entry point.
        long baseKey = PacketCheckListener.xorKey ^ 0x5d665bbfe8eL;
        long callKey = baseKey ^ 0x330157888f5bL;
        Object[] params = new Object[3];
        params[2] = false;
        // The slot order must match handlePacketReceive: the key as a Long in slot 0, the event in
        // slot 1 and preVia as a Boolean in slot 2. A mismatch fails with ClassCastException when
        // the slots are cast back.
        params[1] = event;
        params[0] = callKey;
        this.handlePacketReceive(params);
    }

    @Override
    public void onPacketEventExternal(PacketEvent externalEvent) {
        // This uses the same key scheme as onPacketReceive. After handleExternalEvent removes
        // xorKey, two different 48-bit constants remain, giving a positive value, so the callKey >
        // 0 paths there are the ones taken.
        long baseKey = PacketCheckListener.xorKey ^ 0x2ab1b5872804L;
        long callKey = baseKey ^ 0x779ad7598782L;
        Object[] params = new Object[3];
        params[2] = callKey;
        params[1] = false;
        // handleExternalEvent reads the event from slot 0, preVia from slot 1 and the key from
        // slot 2, the reverse of the handlePacketReceive layout. Its CheckResult is dropped here,
        // because cancellation and re-encoding already happen inside runChecks.
        params[0] = externalEvent;
        this.handleExternalEvent(params);
    }

    /**
     * Handles one received packet in stages and returns at the first stage that stops it. The
     * stops are a player missing from the registry, a DENY from the raw-buffer pass, a DENY from
     * the play-event pass, no factory for the type, and an already cancelled event. A packet that
     * passes all of them gets the typed-wrapper pass.
     */
    final void handlePacketReceive(Object[] args) {
        long callKey = (Long) args[0];
        PacketReceiveEvent event = (PacketReceiveEvent) args[1];
        boolean preVia = (Boolean) args[2];
        callKey = PacketCheckListener.xorKey ^ callKey;
        long checkKey = callKey ^ 0x48d42d915724L;
        PacketWrapper[] wrappers = RedstoneRailListener.getCachedWrappers();
        User player = event.getUser();
        // The registry returns an Optional, and orElse(null) turns an unregistered user into null.
        // The next block uses that null to drop the packet without counting or checking it.
        ProtocolPlayer protocolPlayer = (ProtocolPlayer) this.host.getRegistry().getPlayer(player).orElse(null);
        PacketWrapper[] flow = wrappers;
        ProtocolPlayer target;
        try {
            target = protocolPlayer;
            // With the shared wrapper array present, a user missing from the registry ends
            // handling here: the packet is not counted, recorded or checked.
            if (flow != null) {
                if (target == null) {
                    return;
                }
                target = protocolPlayer;
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
        // Counts the packet while the player is below the limit
        l1: {
            l2: {
                RuntimeException e;
                try {
                    if (callKey < 0L || flow == null) {
                        break l1;
                    }
                    // Example: with a count of limit minus one, this packet is counted and the
                    // count reaches the limit. Every later packet then finds count >= limit and
                    // leaves the count unchanged.
                    if (target.getPacketCount() >= PacketCheckListener.packetLimit) {
                        break l2;
                    }
                } catch (RuntimeException e1) {
                    try {
                        throw passThrough(e1);
                    } catch (RuntimeException e2) {
                        e = e2;
                        throw passThrough(e);
                    }
                }
                try {
                    // On this path protocolPlayer is the same object as target.
                    protocolPlayer.incrementPacketCount();
                    break l2;
                } catch (RuntimeException e1) {
                    e = e1;
                }
                throw passThrough(e);
            }
            target = protocolPlayer;
        }
        CheckResult result;
        CheckResult result1;
        l3: {
            try {
                String name = player.getName();
                PacketTypeCommon packetType = event.getPacketType();
                Object byteBuf = event.getByteBuf();
                // Records the packet before any check runs, so checks can read the sender name,
                // the packet type and the value NbtSizeUtil.getBufferCapacity gives for the
                // buffer. The last argument is left null here, and setPacket stores the decoded
                // wrapper on the same object later.
                target.setLastReceivedPacket(new ReceivedPacket(name, packetType, NbtSizeUtil.getBufferCapacity(new Object[]{byteBuf}), null));
                Class key = ByteBuf.class;
                Object rawBuffer = event.getByteBuf();
                Object[] params = new Object[6];
                params[5] = preVia;
                params[4] = rawBuffer;
                params[3] = key;
                params[2] = protocolPlayer;
                params[1] = event;
                params[0] = checkKey;
                // First pass: checks registered under ByteBuf.class receive the raw buffer before
                // any decoding. A DENY has already cancelled the event inside runChecks, so
                // returning here only skips the later passes.
                result = this.runChecks(params);
                result1 = CheckResult.DENY;
                if (flow == null) {
                    break l3;
                }
                if (result == result1) {
                    return;
                }
            } catch (RuntimeException e) {
                throw passThrough(e);
            }
            // Second pass: checks registered under PacketPlayReceiveEvent.class receive the event
            // itself as their data.
            Class key = PacketPlayReceiveEvent.class;
            Object[] params = new Object[6];
            params[5] = preVia;
            params[4] = event;
            params[3] = key;
            params[2] = protocolPlayer;
            params[1] = event;
            params[0] = checkKey;
            result = this.runChecks(params);
            result1 = CheckResult.DENY;
        }
        // result1 is DENY, so a denied second pass stops handling here, before any wrapper is
        // built.
        if (result == result1) {
            return;
        }
        PacketTypeCommon type = event.getPacketType();
        Object found;
        // Movement packets share the PLAYER_FLYING wrapper
        l4: {
            l5: {
                l6: {
                    RuntimeException e;
                    RuntimeException e1;
                    l7: {
                        RuntimeException e2;
                        l8: {
                            PacketType.Play.Client client;
                            PacketWrapper[] flowCheck;
                            l9: {
                                l10: {
                                    RuntimeException e3;
                                    try {
                                        found = type;
                                        // The type is compared by identity against
                                        // PLAYER_POSITION, then PLAYER_POSITION_AND_ROTATION, then
                                        // PLAYER_ROTATION. Any match jumps to the assignment that
                                        // rewrites type to PLAYER_FLYING, and every other type
                                        // keeps its own value.
                                        client = PacketType.Play.Client.PLAYER_POSITION;
                                        flowCheck = flow;
                                        if (callKey < 0L) {
                                            break l9;
                                        }
                                        if (flowCheck == null) {
                                            break l10;
                                        }
                                        if (found == client) {
                                            break l6;
                                        }
                                    } catch (RuntimeException e4) {
                                        try {
                                            throw passThrough(e4);
                                        } catch (RuntimeException e5) {
                                            e3 = e5;
                                            throw passThrough(e3);
                                        }
                                    }
                                    try {
                                        found = type;
                                        client = PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
                                        break l10;
                                    } catch (RuntimeException e4) {
                                        e3 = e4;
                                    }
                                    throw passThrough(e3);
                                }
                                try {
                                    flowCheck = flow;
                                } catch (RuntimeException e3) {
                                    e2 = e3;
                                    break l8;
                                }
                            }
                            l11: {
                                try {
                                    if (flowCheck == null) {
                                        break l11;
                                    }
                                    if (found == client) {
                                        break l6;
                                    }
                                } catch (RuntimeException e3) {
                                    e2 = e3;
                                    break l8;
                                }
                                try {
                                    try {
                                        found = type;
                                        if (flow == null) {
                                            break l4;
                                        }
                                    } catch (RuntimeException e3) {
                                        e = e3;
                                        break l7;
                                    }
                                    client = PacketType.Play.Client.PLAYER_ROTATION;
                                } catch (RuntimeException e3) {
                                    e1 = e3;
                                    throw passThrough(e1);
                                }
                            }
                            if (found == client) {
                                break l6;
                            }
                            break l5;
                        }
                        try {
                            throw passThrough(e2);
                        } catch (RuntimeException e3) {
                            e = e3;
                        }
                    }
                    try {
                        throw passThrough(e);
                    } catch (RuntimeException e2) {
                        e1 = e2;
                    }
                    throw passThrough(e1);
                }
                // The rewritten type is also the checkType given to the final runChecks call, so a
                // PLAYER_ROTATION packet is checked under PLAYER_FLYING.
                type = PacketType.Play.Client.PLAYER_FLYING;
            }
            // Looks up the factory by the possibly rewritten type. A type with no entry yields
            // null.
            found = wrapperFactories.get(type);
        }
        Function<PacketReceiveEvent, PacketWrapper<?>> factory = (Function) found;
        Object built;
        l12: {
            try {
                built = factory;
                if (flow == null) {
                    break l12;
                }
                // With no registered factory, the packet gets no typed checks, although it has
                // already been counted, recorded and passed through the first two passes.
                if (built == null) {
                    return;
                }
            } catch (RuntimeException e) {
                throw passThrough(e);
            }
            // Builds the typed wrapper by applying the constructor reference to the event, which
            // decodes the packet from it.
            built = factory.apply(event);
        }
        PacketWrapper<?> decoded = (PacketWrapper) built;
        try {
            // Stores the decoded wrapper on the ReceivedPacket recorded above, so the player's
            // last packet holds both the raw details and the decoded form.
            protocolPlayer.getLastReceivedPacket().setPacket(decoded);
            // A cancelled event gets no typed pass. On the onPacketReceive path callKey is
            // non-negative, so isCancelled alone decides.
            if (callKey >= 0L && event.isCancelled()) {
                return;
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
        try {
            Object[] params = new Object[6];
            params[5] = preVia;
            params[4] = decoded;
            params[3] = type;
            params[2] = protocolPlayer;
            params[1] = event;
            // Third pass: checkType is the packet type itself and the data is the decoded wrapper.
            // Both results simply return, since runChecks has already applied the result to the
            // event.
            params[0] = checkKey;
            if (this.runChecks(params) == CheckResult.DENY) {
                return;
            }
            return;
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
    }

    /**
     * Checks item-stack and NBT decode events against the received packet they belong to. Any case
     * that cannot be tied to a registered player on an uncancelled received packet returns ALLOW
     * without running checks, and otherwise the result of runChecks is returned.
     */
    final CheckResult handleExternalEvent(Object[] args) {
        PacketEvent inputEvent = (PacketEvent) args[0];
        boolean preVia = (Boolean) args[1];
        long callKey = (Long) args[2];
        callKey = PacketCheckListener.xorKey ^ callKey;
        long checkKey = callKey ^ 0x23287d7c8977L;
        PacketWrapper[] flow = RedstoneRailListener.getCachedWrappers();
        RuntimeException e;
        // Unwraps item stack and NBT decode events to the packet they came from
        l1: {
            ProtocolPacketEvent innerEvent;
            l2: {
                PacketEvent event;
                l3: {
                    boolean matched;
                    l4: {
                        RuntimeException e1;
                        RuntimeException e2;
                        l5: {
                            l6: {
                                try {
                                    // Only ItemStackDecodeEvent and NBTDecodeEvent are handled
                                    // here. Any other external event type falls through to the
                                    // final ALLOW.
                                    matched = inputEvent instanceof ItemStackDecodeEvent;
                                    if (flow == null) {
                                        break l4;
                                    }
                                    if (!matched) {
                                        break l6;
                                    }
                                } catch (RuntimeException e3) {
                                    throw passThrough(e3);
                                }
                                // getEvent yields the protocol event in which the decode happened.
                                // Both decode types are reduced to this same innerEvent.
                                innerEvent = ((ItemStackDecodeEvent) inputEvent).getEvent();
                                try {
                                    // On the normal path this jumps straight to the shared
                                    // PacketReceiveEvent handling and skips the NBT branch.
                                    if (callKey < 0L || flow != null) {
                                        break l2;
                                    }
                                } catch (RuntimeException e3) {
                                    e1 = e3;
                                    break l5;
                                }
                            }
                            try {
                                try {
                                    event = inputEvent;
                                    if (flow == null) {
                                        break l3;
                                    }
                                } catch (RuntimeException e3) {
                                    e1 = e3;
                                    break l5;
                                }
                                // This test runs only when the event was not an
                                // ItemStackDecodeEvent, so an event matching neither type reaches
                                // the outer ALLOW.
                                matched = event instanceof NBTDecodeEvent;
                                break l4;
                            } catch (RuntimeException e3) {
                                e2 = e3;
                                throw passThrough(e2);
                            }
                        }
                        try {
                            throw passThrough(e1);
                        } catch (RuntimeException e3) {
                            e2 = e3;
                        }
                        throw passThrough(e2);
                    }
                    if (!matched) {
                        break l1;
                    }
                    event = inputEvent;
                }
                innerEvent = ((NBTDecodeEvent) event).getEvent();
                try {
                    if (callKey > 0L && flow == null) {
                        break l1;
                    }
                } catch (RuntimeException e1) {
                    e = e1;
                    throw passThrough(e);
                }
            }
            ProtocolPacketEvent event;
            l7: {
                l8: {
                    RuntimeException e1;
                    try {
                        event = innerEvent;
                        if (flow == null) {
                            break l7;
                        }
                        // An inner event that is not a PacketReceiveEvent, for example a
                        // PacketSendEvent, is allowed without checks.
                        if (event instanceof PacketReceiveEvent) {
                            break l8;
                        }
                    } catch (RuntimeException e2) {
                        try {
                            throw passThrough(e2);
                        } catch (RuntimeException e3) {
                            e1 = e3;
                            throw passThrough(e1);
                        }
                    }
                    try {
                        return CheckResult.ALLOW;
                    } catch (RuntimeException e2) {
                        e1 = e2;
                    }
                    throw passThrough(e1);
                }
                event = innerEvent;
            }
            PacketReceiveEvent receiveEvent = (PacketReceiveEvent) event;
            PacketReceiveEvent currentEvent;
            l9: {
                boolean cancelled;
                l10: {
                    l11: {
                        RuntimeException e1;
                        try {
                            // A received packet that is already cancelled is not checked again.
                            cancelled = receiveEvent.isCancelled();
                            if (callKey <= 0L || flow == null) {
                                break l10;
                            }
                            if (!cancelled) {
                                break l11;
                            }
                        } catch (RuntimeException e2) {
                            try {
                                throw passThrough(e2);
                            } catch (RuntimeException e3) {
                                e1 = e3;
                                throw passThrough(e1);
                            }
                        }
                        try {
                            return CheckResult.ALLOW;
                        } catch (RuntimeException e2) {
                            e1 = e2;
                        }
                        throw passThrough(e1);
                    }
                    try {
                        currentEvent = receiveEvent;
                        if (flow == null) {
                            break l9;
                        }
                        // This instanceof test is true for any non-null receiveEvent, so on this
                        // path the ALLOW below is not returned.
                        cancelled = currentEvent instanceof PacketReceiveEvent;
                    } catch (RuntimeException e1) {
                        throw passThrough(e1);
                    }
                }
                try {
                    if (!cancelled) {
                        return CheckResult.ALLOW;
                    }
                } catch (RuntimeException e1) {
                    throw passThrough(e1);
                }
                currentEvent = receiveEvent;
            }
            User user = currentEvent.getUser();
            RuntimeException e1;
            l12: {
                User checkedUser;
                try {
                    checkedUser = user;
                    // An event with no user, or whose user has no UUID, cannot be matched to a
                    // registered player and is allowed.
                    if (callKey > 0L && flow != null) {
                        if (checkedUser == null) {
                            break l12;
                        }
                        checkedUser = user;
                    }
                } catch (RuntimeException e2) {
                    throw passThrough(e2);
                }
                Object playerObj;
                l13: {
                    try {
                        playerObj = checkedUser.getUUID();
                        if (flow == null) {
                            break l13;
                        }
                        if (playerObj == null) {
                            break l12;
                        }
                    } catch (RuntimeException e2) {
                        try {
                            throw passThrough(e2);
                        } catch (RuntimeException e3) {
                            e1 = e3;
                            throw passThrough(e1);
                        }
                    }
                    // Resolves the player the same way as handlePacketReceive does. An
                    // unregistered user leads to ALLOW just below.
                    playerObj = this.host.getRegistry().getPlayer(user).orElse(null);
                }
                ProtocolPlayer protocolPlayer = (ProtocolPlayer) playerObj;
                try {
                    if (callKey >= 0L && protocolPlayer == null) {
                        return CheckResult.ALLOW;
                    }
                } catch (RuntimeException e2) {
                    throw passThrough(e2);
                }
                try {
                    // Checks are keyed by the decode event class. The data is the decode event
                    // itself, while the event argument is the received packet, so runChecks
                    // cancels or re-encodes that packet rather than the decode event.
                    if (inputEvent instanceof ItemStackDecodeEvent) {
                        Class key = ItemStackDecodeEvent.class;
                        Object[] params = new Object[6];
                        params[5] = preVia;
                        params[4] = inputEvent;
                        params[3] = key;
                        params[2] = protocolPlayer;
                        params[1] = receiveEvent;
                        params[0] = checkKey;
                        return this.runChecks(params);
                    }
                } catch (RuntimeException e2) {
                    throw passThrough(e2);
                }
                Class key = NBTDecodeEvent.class;
                Object[] params = new Object[6];
                params[5] = preVia;
                params[4] = inputEvent;
                params[3] = key;
                params[2] = protocolPlayer;
                params[1] = receiveEvent;
                params[0] = checkKey;
                return this.runChecks(params);
            }
            try {
                return CheckResult.ALLOW;
            } catch (RuntimeException e2) {
                e1 = e2;
            }
            throw passThrough(e1);
        }
        try {
            return CheckResult.ALLOW;
        } catch (RuntimeException e1) {
            e = e1;
        }
        throw passThrough(e);
    }

    // True when the filter is disabled or the sender is op or holds the bypass permission
    public static boolean hasBypassPermission(Object[] args) {
        // The argument order is plugin, call key, sender. The key is XORed with xorKey and then
        // used as the seed that selects the permission string through decryptLinked.
        LpxPluginImpl plugin = (LpxPluginImpl) args[0];
        long key = (Long) args[1];
        CommandSender sender = (CommandSender) args[2];
        key = PacketCheckListener.xorKey ^ key;
        PacketWrapper[] update = RedstoneRailListener.getCachedWrappers();
        RuntimeException e;
        RuntimeException e1;
        l1: {
            RuntimeException e2;
            l2: {
                RuntimeException e3;
                l3: {
                    boolean allowed;
                    try {
                        // allowed starts as the config flag and is reused for each later test. A
                        // false flag returns true before the sender is looked at at all.
                        allowed = plugin.getConfigHolder(new Object[0]).getDataStore(new Object[0]).isEnabled(new Object[0]);
                        if (update == null) {
                            return allowed;
                        }
                        if (!allowed) {
                            allowed = true;
                            return allowed;
                        }
                    } catch (RuntimeException e4) {
                        try {
                            throw passThrough(e4);
                        } catch (RuntimeException e5) {
                            e3 = e5;
                            break l3;
                        }
                    }
                    try {
                        try {
                            // Operators return true before the permission lookup, so no string is
                            // decrypted for them.
                            allowed = sender.isOp();
                            if (update == null) {
                                return allowed;
                            }
                        } catch (RuntimeException e4) {
                            e3 = e4;
                            break l3;
                        }
                        if (allowed) {
                            allowed = true;
                            return allowed;
                        }
                    } catch (RuntimeException e4) {
                        e2 = e4;
                        break l2;
                    }
                    try {
                        try {
                            // The permission node comes from decryptLinked. Its call site relinks
                            // to a constant after the first call, so every later call returns that
                            // same node whatever key is passed.
                            allowed = sender.hasPermission(decryptLinked(12410, 0x5bfb36e987807528L ^ key));
                            if (update == null) {
                                return allowed;
                            }
                        } catch (RuntimeException e4) {
                            e = e4;
                            break l1;
                        }
                        if (allowed) {
                            allowed = true;
                            return allowed;
                        }
                        // Only a sender that is neither op nor a holder of the node, with the flag
                        // on, gets false.
                        return false;
                    } catch (RuntimeException e4) {
                        e1 = e4;
                        throw passThrough(e1);
                    }
                }
                try {
                    throw passThrough(e3);
                } catch (RuntimeException e4) {
                    e2 = e4;
                }
            }
            try {
                throw passThrough(e2);
            } catch (RuntimeException e3) {
                e = e3;
            }
        }
        try {
            throw passThrough(e);
        } catch (RuntimeException e2) {
            e1 = e2;
        }
        throw passThrough(e1);
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        long closeTime = PacketCheckListener.xorKey ^ 0x38bf0bff872eL;
        PacketWrapper[] orphans = RedstoneRailListener.getCachedWrappers();
        try {
            // On servers newer than 1.12.2 this returns immediately, so no outgoing packet is
            // touched there.
            if (!this.legacyServer) {
                return;
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
        PacketSendEvent sendEvent;
        l1: {
            l2: {
                RuntimeException e;
                try {
                    sendEvent = event;
                    if (orphans == null) {
                        break l1;
                    }
                    // Every outgoing packet type other than the server TAB_COMPLETE returns
                    // untouched.
                    if (sendEvent.getPacketType() == PacketType.Play.Server.TAB_COMPLETE) {
                        break l2;
                    }
                } catch (RuntimeException e1) {
                    try {
                        throw passThrough(e1);
                    } catch (RuntimeException e2) {
                        e = e2;
                        throw passThrough(e);
                    }
                }
                try {
                    return;
                } catch (RuntimeException e1) {
                    e = e1;
                }
                throw passThrough(e);
            }
            sendEvent = event;
        }
        User receiver = sendEvent.getUser();
        RuntimeException e;
        l3: {
            User checkedUser;
            try {
                checkedUser = receiver;
                if (orphans != null) {
                    if (checkedUser == null) {
                        break l3;
                    }
                    checkedUser = receiver;
                }
            } catch (RuntimeException e1) {
                throw passThrough(e1);
            }
            try {
                // A receiver with no user or no UUID is skipped, and the completions go out as
                // sent.
                if (checkedUser.getUUID() == null) {
                    break l3;
                }
            } catch (RuntimeException e1) {
                e = e1;
                throw passThrough(e);
            }
            // Removes matching tab completions for players without bypass
            this.host.getRegistry().getPlayer(receiver).ifPresent(tracked -> {
                long lambdaKey = PacketCheckListener.xorKey ^ 0x305982ce439L;
                long permissionKey = lambdaKey ^ 0x75082019df7aL;
                PacketWrapper[] wrappers = RedstoneRailListener.getCachedWrappers();
                // tracked.getPlayer may be empty. A missing online Player skips the bypass test
                // and goes straight to pruning.
                Player online = (Player) tracked.getPlayer().orElse(null);
                PacketWrapper[] wrapperCheck = wrappers;
                boolean removed;
                l4: {
                    RuntimeException e3;
                    l5: {
                        RuntimeException e4;
                        l6: {
                            try {
                                if (online == null) {
                                    break l5;
                                }
                                LpxPluginImpl plugin = this.host;
                                Object[] params = new Object[3];
                                params[2] = online;
                                params[1] = permissionKey;
                                params[0] = plugin;
                                // hasBypassPermission expects the plugin, key and sender in slots
                                // 0, 1 and 2. A true result returns before the wrapper is built,
                                // which leaves the packet unchanged.
                                removed = hasBypassPermission(params);
                                if (wrapperCheck == null) {
                                    break l4;
                                }
                            } catch (RuntimeException e5) {
                                try {
                                    throw passThrough(e5);
                                } catch (RuntimeException e6) {
                                    e4 = e6;
                                    break l6;
                                }
                            }
                            try {
                                try {
                                    if (!removed) {
                                        break l5;
                                    }
                                    return;
                                } catch (RuntimeException e5) {
                                    e4 = e5;
                                }
                            } catch (RuntimeException e5) {
                                e3 = e5;
                                throw passThrough(e3);
                            }
                        }
                        try {
                            throw passThrough(e4);
                        } catch (RuntimeException e5) {
                            e3 = e5;
                            throw passThrough(e3);
                        }
                    }
                    try {
                        // Decodes the outgoing packet into a wrapper and removes, in place, every
                        // match whose text starts with the prefix from decryptLinkedAlt; removeIf
                        // reports whether anything was removed. Example: for matches a, b and c
                        // where only b starts with the prefix, a and c remain and removed is true.
                        removed = new WrapperPlayServerTabComplete(event).getCommandMatches().removeIf(match -> {
                            long matchKey = PacketCheckListener.xorKey ^ 0x404543af8664L;
                            // decryptLinkedAlt uses its own call-site slot, so this prefix is
                            // cached separately from the permission node.
                            return match.getText().startsWith(decryptLinkedAlt(10650, 0x38ee72dbe770ee60L ^ matchKey));
                        });
                        break l4;
                    } catch (RuntimeException e4) {
                        e3 = e4;
                    }
                    throw passThrough(e3);
                }
                boolean changed = removed;
                try {
                    // Re-encoding is requested only when the match list changed, so an untouched
                    // response is not re-encoded.
                    if (changed) {
                        event.markForReEncode(true);
                    }
                    return;
                } catch (RuntimeException e3) {
                    throw passThrough(e3);
                }
            });
            return;
        }
        try {
            return;
        } catch (RuntimeException e1) {
            e = e1;
        }
        throw passThrough(e);
    }

    // Runs the player's checks; DENY cancels the event, CHANGE marks it for re-encoding
    public CheckResult runChecks(Object[] args) {
        // Expects six slots: the key as a Long, the received event, the ProtocolPlayer, the check
        // type, the check data and preVia as a Boolean. The player must be non-null, because
        // handleChecks is called on it directly, and each caller stops earlier when no player is
        // found.
        long callKey = (Long) args[0];
        PacketReceiveEvent event = (PacketReceiveEvent) args[1];
        ProtocolPlayer player = (ProtocolPlayer) args[2];
        Object checkType = args[3];
        Object data = args[4];
        boolean preVia = (Boolean) args[5];
        callKey = PacketCheckListener.xorKey ^ callKey;
        PacketWrapper[] wrappers = RedstoneRailListener.getCachedWrappers();
        // The player's handleChecks picks the result from the type, the data and preVia. This
        // method only applies that result to the event.
        CheckResult checkResult = player.handleChecks(checkType, data, preVia);
        PacketWrapper[] flow = wrappers;
        CheckResult result;
        l1: {
            CheckResult result1;
            l2: {
                RuntimeException e;
                RuntimeException e1;
                l3: {
                    l4: {
                        RuntimeException e2;
                        l5: {
                            try {
                                result = checkResult;
                                result1 = CheckResult.DENY;
                                if (flow == null) {
                                    break l2;
                                }
                                if (result != result1) {
                                    break l4;
                                }
                            } catch (RuntimeException e3) {
                                try {
                                    throw passThrough(e3);
                                } catch (RuntimeException e4) {
                                    e2 = e4;
                                    break l5;
                                }
                            }
                            try {
                                try {
                                    // A denied packet is cancelled and DENY is returned without
                                    // the CHANGE test, so a denial never also requests
                                    // re-encoding.
                                    event.setCancelled(true);
                                    if (flow == null) {
                                        break l4;
                                    }
                                    break l1;
                                } catch (RuntimeException e3) {
                                    e2 = e3;
                                }
                            } catch (RuntimeException e3) {
                                e = e3;
                                break l3;
                            }
                        }
                        try {
                            throw passThrough(e2);
                        } catch (RuntimeException e3) {
                            e = e3;
                            break l3;
                        }
                    }
                    try {
                        try {
                            result = checkResult;
                            if (flow == null) {
                                return result;
                            }
                        } catch (RuntimeException e2) {
                            e = e2;
                            break l3;
                        }
                        // Any result other than DENY and CHANGE, such as ALLOW, leaves the event
                        // untouched.
                        result1 = CheckResult.CHANGE;
                        break l2;
                    } catch (RuntimeException e2) {
                        e1 = e2;
                        throw passThrough(e1);
                    }
                }
                try {
                    throw passThrough(e);
                } catch (RuntimeException e2) {
                    e1 = e2;
                }
                throw passThrough(e1);
            }
            try {
                if (result == result1) {
                    // For CHANGE the event is flagged for re-encoding, so it is written out again
                    // from its wrapper instead of being passed on as received.
                    event.markForReEncode(true);
                }
            } catch (RuntimeException e) {
                throw passThrough(e);
            }
        }
        result = checkResult;
        return result;
    }

    /**
     * Returns its argument so that call sites can write throw passThrough(e). The exception is
     * rethrown as it is, with its type and stack trace unchanged.
     */
    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

    /**
     * Decodes bytes in Java's modified UTF-8 form into a String, handling one-, two- and
     * three-byte sequences.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int out = 0;
        int length;
        // Each char consumes at least one byte, so an array as long as the input always fits the
        // output. out counts the chars actually written.
        char[] chars = new char[length = bytes.length];
        for (int pos = 0; pos < length; pos++) {
            int value;
            // Bytes below 0xC0 become the char of the same value. ASCII maps directly, and bytes
            // 0x80 to 0xBF pass through as Latin-1 chars.
            if ((value = 0xff & bytes[pos]) < 192) {
                chars[out++] = (char) value;
            } else if (value < 224) {
                // Two-byte form: five bits from the lead byte and six from the next. For example,
                // C3 A9 gives (0x03<<6)|0x29 = 0xE9.
                char high = (char) ((char) (value & 0x1f) << 6);
                pos++;
                char full = (char) (high | (char) (bytes[pos] & 0x3f));
                chars[out++] = full;
            } else if (pos < length - 2) {
                // Four bits come from the lead byte and six from each follower. For example, E2 82
                // AC gives 0x2000|0x80|0x2C = 0x20AC.
                char high = (char) ((char) (value & 0xf) << 12);
                pos++;
                char mid = (char) (high | (char) (bytes[pos] & 0x3f) << 6);
                pos++;
                char full = (char) (mid | (char) (bytes[pos] & 0x3f));
                chars[out++] = full;
            }
        }
        return new String(chars, 0, out);
    }

    // Decrypts and caches the string at the index derived from the given key
    private static String decryptString(int index, long seed) {
        try {
            // The slot mixes index with the low 15 bits of seed and a constant, so callers must
            // pass an index and seed that belong together.
            int slot = index ^ (int) (seed & 0x7fffL) ^ 0x7e11;
            // Once a slot holds a value, that value is returned directly without decrypting again.
            if (decryptedStrings[slot] == null) {
                Object[] tools;
                try {
                    // Cipher objects are not shared across threads. Each thread id gets its own
                    // cipher, key factory and IV spec the first time it arrives here.
                    Long threadId = Thread.currentThread().getId();
                    tools = (Object[]) cipherCache.get(threadId);
                    if (tools == null) {
                        tools = new Object[3];
                        tools[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        tools[1] = SecretKeyFactory.getInstance("DES");
                        tools[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, tools);
                    }
                } catch (Exception e) {
                    // A failure while creating the tools is wrapped in a RuntimeException with the
                    // original exception as its cause.
                    throw new RuntimeException("", e);
                }
                byte[] keyBytes = new byte[8];
                // The key is the eight bytes of seed, most significant first, as in the static
                // initializer. Here the seed comes from the caller, so each string can have its
                // own key.
                keyBytes[0] = (byte) (int) (seed >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey key = ((SecretKeyFactory) tools[1]).generateSecret(spec);
                ((Cipher) tools[0]).init(2, key, (IvParameterSpec) tools[2]);
                // ISO-8859-1 recovers the stored bytes one per char before the second decryption.
                byte[] bytes = encryptedStrings[slot].getBytes("ISO-8859-1");
                decryptedStrings[slot] = decodeModifiedUtf8(((Cipher) tools[0]).doFinal(bytes));
            }
            return decryptedStrings[slot];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Runs on the first invocation of a call site: it decrypts the string for the index and seed
     * in args, then relinks the site to a constant. Every later invocation of that site returns
     * the same string, whatever arguments it is given.
     */
    private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // setTarget needs the exact site type, so the constant is widened to (int,long)String by
        // dropping two leading parameters that it ignores.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * Creates a mutable call site whose first target is bootstrapString, with the lookup, the site
     * and name bound in front and the call's arguments gathered into an Object[].
     * explicitCastArguments adapts this to the site type, for example (int,long)String, boxing the
     * int and long and casting the Object result to String.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapStringHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            // The error message carries the site name and type, so the failing link can be
            // identified.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave a method that declares none. The
     * method always throws, and its return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links call-site slot 0 on first use and invokes it with index and seed. A link failure is
     * stored as that slot's LinkageError, so every later call rethrows it instead of retrying.
     */
    private static String decryptLinked(int index, long seed) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", intLongToStringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int,long)String exactly. The String cast and
            // the int and long argument types form that signature, and changing either throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the static handle used to create call sites and caches it in slot 1. A reflective
     * failure is turned into a LinkageError by CallLinkage.failure and cached as well.
     */
    private static MethodHandle bootstrapCallSiteHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PacketCheckListener.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature (Lookup, String, MethodType) returning CallSite, the same shape as
     * bootstrapCallSite.
     */
    private static MethodType callSiteBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The (int,long)String type given to each string call site. CallLinkage.site checks the linked
     * target against it.
     */
    private static MethodType intLongToStringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like decryptLinked but on slot 2, giving an independent call site that caches its own
     * string.
     */
    private static String decryptLinkedAlt(int index, long seed) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", intLongToStringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Resolves and caches in slot 3 the handle that bootstrapCallSite binds as each site's first
     * target. Its type must match stringBootstrapType.
     */
    private static MethodHandle bootstrapStringHandle() {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, MethodHandles.lookup().findStatic(PacketCheckListener.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(3, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature (Lookup, MutableCallSite, String, Object[]) returning Object, the same shape as
     * bootstrapString. The asCollector call in bootstrapCallSite relies on the trailing Object[].
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, cached once per slot
    private static final class CallLinkage {
        /**
         * Four slots: 0 and 2 hold string call sites, and 1 and 3 hold method handles.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        /**
         * Each entry holds either the linked value or the LinkageError raised while linking, which
         * get rethrows.
         */
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first writer store an entry. A thread that loses
         * the race returns the winner's entry, so all threads share one linked value per slot.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every use, as the same error object each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals arguments[2], the requested MethodType. Errors pass through
         * unchanged, and any other throwable becomes a BootstrapMethodError, a LinkageError that
         * the callers catch and cache.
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
         * Runs a bootstrap that must take at least two parameters, the first being Lookup. Its
         * result goes through an identity handle for the class in arguments[2], which casts it to
         * that class, and failures are reported as in site.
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
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * their Error counterparts, and anything else becomes IncompatibleClassChangeError.
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         * is that exception.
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
         * The same unchecked throw as rethrow, used to pass invocation failures from a call site
         * on unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
