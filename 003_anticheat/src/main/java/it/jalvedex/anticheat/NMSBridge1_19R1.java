/*
 * Adapts this server version's incoming play packets to the library's wrapped packet types by
 * registering one converter function per integer packet id, and builds a decoder for each player
 * on request. getDecoder packs its arguments into an array for newDecoder, which casts them back
 * and hands a XOR-adjusted key to PlayerDecoderR1. The window-click and creative-slot converters
 * call getNBTs, which flattens an item's NBT compound into a map. The static enabled flag is state
 * shared by getNBTs and registerPacketConverters.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.handlers.LPXAbstractDecoder;
import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedBlockPlace;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedPayload;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedPosition;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedSetSlot;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedTabComplete;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedWindowClick;
import it.jalvedex.lpx.api.server.NMS;
import it.jalvedex.lpx.api.server.NMSAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPosition;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.protocol.game.PacketPlayInCustomPayload;
import net.minecraft.network.protocol.game.PacketPlayInFlying;
import net.minecraft.network.protocol.game.PacketPlayInFlying.PacketPlayInLook;
import net.minecraft.network.protocol.game.PacketPlayInFlying.PacketPlayInPosition;
import net.minecraft.network.protocol.game.PacketPlayInFlying.PacketPlayInPositionLook;
import net.minecraft.network.protocol.game.PacketPlayInSetCreativeSlot;
import net.minecraft.network.protocol.game.PacketPlayInTabComplete;
import net.minecraft.network.protocol.game.PacketPlayInUseItem;
import net.minecraft.network.protocol.game.PacketPlayInWindowClick;
import net.minecraft.world.item.ItemStack;

import org.bukkit.craftbukkit.v1_19_R1.inventory.CraftItemStack;

public class NMSBridge1_19R1 extends NMS {

    /**
     * One value for every instance; when true, getNBTs adds no entries and
     * registerPacketConverters raises WrappedPacket.packetSerial once at its end.
     */
    public static boolean enabled;

    /**
     * Expects args as LPX, Long, ProtocolPlayer in that order, so another order fails with
     * ClassCastException; the key is XORed with a fixed constant and the decoder also receives
     * this bridge.
     */
    public PacketDecoder newDecoder(Object[] args) {
        LPX anticheat = (LPX) args[0];
        long key = (Long) args[1];
        ProtocolPlayer bukkitPlayer = (ProtocolPlayer) args[2];
        return new PlayerDecoderR1(anticheat, this, key ^ 0x7604a342ec63L, bukkitPlayer);
    }

    private static final String nestedKey;

    // XOR-decoded key of the compound whose entries are flattened into the map
    static {
        // Each char is XORed with one of seven values picked by i % 7, so the pattern repeats
        // every seven chars, for example indexes 1 and 8 both use 123.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 110;
                    break;
                case 4:
                    key = 65;
                    break;
                case 5:
                    key = 3;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        nestedKey = new String(chars).intern();
    }

    @Override
    public void registerChecks(CheckManager checkManager) {
    }

    /**
     * Each call pairs a packet id with the wrapper class and a function building that wrapper from
     * the raw packet; ids 20 to 23 all yield WrappedPosition, from the position,
     * position-and-look, look-only and bare flying packets, so checks handle one type for
     * movement.
     */
    @Override
    protected void registerPacketConverters() {
        super.registerPacketConverter(9, WrappedTabComplete.class, (Function<PacketPlayInTabComplete, WrappedTabComplete>) (packet) -> new WrappedTabComplete(packet, packet.b(), packet.c()));
        // The Bukkit copy of the item and its flattened NBT map are both built each time this
        // converter runs.
        super.registerPacketConverter(11, WrappedWindowClick.class, (Function<PacketPlayInWindowClick, WrappedWindowClick>) (packet) -> new WrappedWindowClick(packet, packet.c(), packet.g().ordinal(), CraftItemStack.asBukkitCopy(packet.e()), getNBTs(packet.e())));
        super.registerPacketConverter(13, WrappedPayload.class, (Function<PacketPlayInCustomPayload, WrappedPayload>) (packet) -> new WrappedPayload(packet, packet.c.toString(), packet.c()));
        super.registerPacketConverter(20, WrappedPosition.class, (Function<PacketPlayInPosition, WrappedPosition>) (packet) -> new WrappedPosition(packet, packet.a(), packet.a(0.0), packet.b(0.0), packet.c(0.0)));
        super.registerPacketConverter(21, WrappedPosition.class, (Function<PacketPlayInPositionLook, WrappedPosition>) (packet) -> new WrappedPosition(packet, packet.a(), packet.a(0.0), packet.b(0.0), packet.c(0.0), packet.a(0.0F), packet.b(0.0F)));
        super.registerPacketConverter(22, WrappedPosition.class, (Function<PacketPlayInLook, WrappedPosition>) (packet) -> new WrappedPosition(packet, packet.a(), packet.a(0.0F), packet.b(0.0F)));
        super.registerPacketConverter(23, WrappedPosition.class, (Function<PacketPlayInFlying, WrappedPosition>) (packet) -> new WrappedPosition(packet, packet.a()));
        super.registerPacketConverter(43, WrappedSetSlot.class, (Function<PacketPlayInSetCreativeSlot, WrappedSetSlot>) (packet) -> new WrappedSetSlot(packet, packet.b(), CraftItemStack.asBukkitCopy(packet.c()), getNBTs(packet.c())));
        // The BlockPosition from c().a() is read once, and its u(), v() and w() values are passed
        // in that order.
        super.registerPacketConverter(49, WrappedBlockPlace.class, (Function<PacketPlayInUseItem, WrappedBlockPlace>) (packet) -> {
            BlockPosition position = packet.c().a();
            return new WrappedBlockPlace(packet, position.u(), position.v(), position.w());
        });

        // Runs after all nine registrations, so each call raises the counter by exactly one when
        // enabled.
        if (enabled)
            WrappedPacket.packetSerial = WrappedPacket.packetSerial + 1;
    }

    /**
     * Returns a new HashMap on every call; with enabled false, a null item or a null u() yields it
     * empty. Other top-level keys are copied with their tag values, while the key equal to
     * nestedKey is replaced by its sub-entries keyed as key plus subKey, so "A" with sub-key "b"
     * becomes "Ab".
     */
    @Override
    public Map getNBTs(Object item) {
        Map map = new HashMap();
        if (!enabled && item == null)
            return map;
        NBTTagCompound nbtTagCompound = ((ItemStack) item).u();
        if (!enabled && nbtTagCompound == null)
            return map;
        for (String key : nbtTagCompound.d()) {
            if (enabled)
                break;
            if (!key.equals(NMSBridge1_19R1.nestedKey)) {
                map.put(key, nbtTagCompound.c(key));
                continue;
            }
            NBTTagCompound listTag = (NBTTagCompound) nbtTagCompound.c(key);
            if (listTag != null) {
                for (String subKey : listTag.d()) {
                    map.put(key + "" + subKey, listTag.c(subKey));
                }
            }
        }
        return map;
    }

    @Override
    protected NMSAccessor registerNmsAccessor() {
        return new NmsAccessorR1();
    }

    /**
     * The key passed on is the XOR of two constants and newDecoder XORs it with a third, so every
     * decoder gets the same fixed key; a new decoder is made per call.
     */
    @Override
    public LPXAbstractDecoder getDecoder(LPX anticheat, ProtocolPlayer bukkitPlayer) {
        return newDecoder(new Object[]{anticheat, 0x272d6d142126L ^ 0x748d9f5111f6L,
                bukkitPlayer
        });
    }

}
