/*
 * Runs a series of checks on each incoming packet for a resolved player, and cancels the packet on
 * DENY. onPacketReceive records the packet and checks its raw buffer. When the flag read from
 * RedstoneRailListener is clear, it then checks the event itself. Next it wraps the packet with a
 * per-type factory, checks any item the packet carries, and then checks the wrapper. Last, it
 * attaches the wrapper to the recorded packet. runChecks makes each check call and sets
 * cancellation or re-encoding on the event.
 */
package it.jalvedex.check;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.ReceivedPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class PacketCheckListener extends PacketHandler2 {
    private final ProtocolGuard injector;
    /**
     * Maps packet types to constructors that wrap a PacketEvent. With the flag clear, a type
     * missing here ends processing after the buffer checks.
     */
    protected static final Map<PacketType, Function<PacketEvent, ErrorReporter<?>>> packetFactories;
    /**
     * Only click-window, creative-inventory and block-placement packets have extractors, so
     * extractItem returns empty for every other type.
     */
    protected static final Map<PacketType, Function<ErrorReporter<?>, ItemStackData>> itemExtractors;
    private static final long xorKey = 75434993725572L;
    static {
        packetFactories = new HashMap<>();
        itemExtractors = new HashMap<>();
        packetFactories.put(PacketType2.CLICK_WINDOW, WindowClickPacket::new);
        packetFactories.put(PacketType2.CREATIVE_INVENTORY_ACTION, ItemEvent::new);
        packetFactories.put(PacketType2.PLAYER_BLOCK_PLACEMENT, BlockPlacementPacket::new);
        packetFactories.put(PacketType2.UPDATE_SIGN, TextPacket::new);
        packetFactories.put(PacketType2.PLAYER_FLYING, MoveEvent::new);
        packetFactories.put(PacketType2.PLAYER_POSITION, MoveEvent::new);
        packetFactories.put(PacketType2.PLAYER_POSITION_AND_ROTATION, MoveEvent::new);
        packetFactories.put(PacketType2.PLAYER_ROTATION, MoveEvent::new);
        packetFactories.put(PacketType2.PLUGIN_MESSAGE, PluginMessage::new);
        packetFactories.put(PacketType2.TAB_COMPLETE, ChatMessage2::new);

        itemExtractors.put(PacketType2.CREATIVE_INVENTORY_ACTION, holder -> ((ItemEvent)holder).getItemStack());
        itemExtractors.put(PacketType2.CLICK_WINDOW, holder -> ((WindowClickPacket) holder).getCarriedItemStack());
        // Block placement stores its item as an Optional, which becomes null when absent.
        itemExtractors.put(PacketType2.PLAYER_BLOCK_PLACEMENT, holder -> (ItemStackData) ((BlockPlacementPacket)holder).getItemStack().orElse(null));
    }

    public PacketCheckListener(ProtocolGuard injector) {
        this.injector = injector;
    }

    @Override
    public void onPacketReceive(PacketEvent event) {
        // Each key mixes xorKey with a fixed constant, and runChecks and extractItem XOR xorKey
        // back out before using it.
        long key = xorKey ^ 0x79f24a86e3a8L;
        long itemKey = key ^ 0x2531b5ab2236L;
        long packetKey = key ^ 0x196df00495aeL;
        long checkKey = key ^ 0x2cc68dbd475aL;
        // When the flag is set, the null checks after the player lookup are skipped and values are
        // cast through unchanged.
        int flowFlag = RedstoneRailListener.isEnabled() ? 1 : 0;
        ClientSession session = event.getUser();
        if (session == null) {
            return;
        }

        // the session's player is always looked up, whatever the flag
        Object lookup = session.getUUID();
        if (lookup == null) {
            return;
        }
        // The UUID only gates entry. The player comes from the injector by session, and an absent
        // player ends handling.
        lookup = injector.getInjector().getPlayer(session).orElse(null);
        ProtocolPlayer player = (ProtocolPlayer) lookup;
        if (player == null) {
            return;
        }

        // The packet is recorded with its buffer capacity before any check. A later DENY still
        // leaves it as the player's last received packet, just with no wrapper attached.
        ReceivedPacket receivedPacket = new ReceivedPacket(
                player.getPlayer().getName(), event.getPacketType(),
                NbtHelper.bufferCapacity(new Object[]{event.getByteBuf()}), packetKey, null);
        player.setLastReceivedPacket(receivedPacket);

        // Raw bytes are checked first under ByteBuf.class. With the flag clear, a DENY here
        // returns before the event-level checks run.
        CheckResult result = this.runChecks(new Object[]{event, player, checkKey, ByteBuf.class,
                event.getByteBuf()});
        if (flowFlag == 0) {
            if (result == CheckResult.DENY) {
                return;
            }
            result = this.runChecks(new Object[]{event, player, checkKey, ChatEvent.class, event});
        }
        if (result == CheckResult.DENY) {
            return;
        }

        PacketType packetType = event.getPacketType();
        // With the flag clear, position, rotation and combined packets all collapse to
        // PLAYER_FLYING, so they share one factory and one set of checks. With the flag set, only
        // PLAYER_POSITION is remapped.
        if (packetType == PacketType2.PLAYER_POSITION || (flowFlag == 0
                && (packetType == PacketType2.PLAYER_POSITION_AND_ROTATION
                || packetType == PacketType2.PLAYER_ROTATION))) {
            packetType = PacketType2.PLAYER_FLYING;
        }

        Function<PacketEvent, ErrorReporter<?>> function = packetFactories.get(packetType);
        Object created = function;
        if (flowFlag == 0) {
            if (function == null) {
                return;
            }
            created = function.apply(event);
        }
        ErrorReporter<?> wrapper = (ErrorReporter<?>) created;
        // The remapped type is used here, so movement packets never match an item extractor.
        ItemStackData itemStack = (ItemStackData) extractItem(new Object[]{packetType, itemKey, wrapper})
                .orElse(null);

        // An item found in the packet is checked on its own first, and a DENY stops before the
        // packet-type check.
        if (itemStack != null && this.runChecks(new Object[]{event, player, checkKey,
                ItemStackData.class, itemStack}) == CheckResult.DENY) {
            return;
        }
        // With the flag set, a packet carrying an item skips the per-type check. Otherwise the
        // wrapper is checked under its packet type.
        if ((itemStack == null || flowFlag == 0) && this.runChecks(new Object[]{event, player,
                checkKey, packetType, wrapper}) == CheckResult.DENY) {
            return;
        }
        // Reached only when no check denied, this attaches the wrapper to the ReceivedPacket
        // stored earlier.
        player.getLastReceivedPacket().setPacket(wrapper);
    }

    /**
     * Looks up the extractor for the type and applies it to the wrapper. The result is empty when
     * no extractor is registered or the extractor yields null.
     */
    private Optional extractItem(Object[] args) {
        PacketType packetType = (PacketType) args[0];
        long l = (Long) args[1];
        ErrorReporter<?> errorReporter = (ErrorReporter<?>) args[2];
        l = xorKey ^ l;
        int flowFlag = RedstoneRailListener.isEnabled() ? 1 : 0;
        Function<ErrorReporter<?>, ItemStackData> extractor = itemExtractors.get(packetType);
        Object itemStack = extractor;
        if (flowFlag == 0) {
            if (extractor == null)
                return Optional.empty();
            itemStack = extractor.apply(errorReporter);
        }
        return Optional.ofNullable((ItemStackData) itemStack);
    }

    /**
     * Arguments arrive packed as event, player, key, check type and data. The check type is either
     * a class or a PacketType, and handleChecks receives it along with a value derived from the
     * unmixed key.
     */
    public CheckResult runChecks(Object[] args) {
        PacketEvent packetEvent = (PacketEvent) args[0];
        ProtocolPlayer player = (ProtocolPlayer) args[1];
        long l = (Long) args[2];
        Object expectedType = args[3];
        Object data = args[4];
        l = xorKey ^ l;
        long t = l ^ 0x6d2772cdf0ceL;
        int flowFlag = RedstoneRailListener.isEnabled() ? 1 : 0;
        CheckResult checkResult = player.handleChecks(expectedType, t, data);

        // A DENY cancels the event whatever the flag. CHANGE requests re-encoding only when the
        // flag is clear and the unmixed key is positive.
        if (flowFlag != 0) {
            if (checkResult == CheckResult.DENY)
                packetEvent.setCancelled(true);
        } else if (checkResult == CheckResult.DENY) {
            packetEvent.setCancelled(true);
        } else if (l > 0) {
            if (checkResult == CheckResult.CHANGE)
                packetEvent.markForReEncode(true);
        }
        // The flag is kept as it was read, so every call takes the same branch.
        if (ErrorReporter.getInstance() != null)
            RedstoneRailListener.setEnabled(flowFlag != 0);
        return checkResult;
    }
}
