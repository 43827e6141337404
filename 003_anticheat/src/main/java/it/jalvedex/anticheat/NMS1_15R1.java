/*
 * Adapts the LPX anticheat API to the 1.15 R1 server internals by turning raw incoming packets
 * into LPX wrapper objects, reading item NBT into flat maps and building the per-player decoder.
 * The converters registered in registerPacketConverters feed the wrappers, and the window-click
 * and creative-slot converters call getNBTs for their item data. getDecoder packs its arguments
 * into an array that createDecoder unpacks by position. A masked tick value is unmasked inside
 * createDecoder before the decoder is built.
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
import java.util.Set;

import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.PacketPlayInCustomPayload;
import net.minecraft.server.v1_15_R1.PacketPlayInFlying;
import net.minecraft.server.v1_15_R1.PacketPlayInFlying.PacketPlayInLook;
import net.minecraft.server.v1_15_R1.PacketPlayInFlying.PacketPlayInPosition;
import net.minecraft.server.v1_15_R1.PacketPlayInFlying.PacketPlayInPositionLook;
import net.minecraft.server.v1_15_R1.PacketPlayInSetCreativeSlot;
import net.minecraft.server.v1_15_R1.PacketPlayInTabComplete;
import net.minecraft.server.v1_15_R1.PacketPlayInUseItem;
import net.minecraft.server.v1_15_R1.PacketPlayInWindowClick;

import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;

public class NMS1_15R1 extends NMS {

    /**
     * No shown code assigns this field, so it keeps Java's default of zero; while it is zero,
     * getNBTs does its null checks and walks every key.
     */
    public static int bypassFlag;

    /**
     * Arguments are read by index: 0 must be the LPX instance, 1 the ProtocolPlayer and 2 a boxed
     * Long, otherwise a cast fails with ClassCastException.
     */
    public PacketDecoder createDecoder(Object[] args) {
        LPX lpx = (LPX) args[0];
        ProtocolPlayer channel = (ProtocolPlayer) args[1];
        // the third argument arrives XOR-masked
        long restartTick = (Long) args[2] ^ 0x426757e02ac3L;
        return new PlayerDecoder3(lpx, restartTick, this, channel);
    }

    @Override
    public void registerChecks(CheckManager manager) {
    }

    @Override
    protected void registerPacketConverters() {
        // Each registration pairs a numeric id and a wrapper class with a lambda that copies
        // fields from the typed server packet into that wrapper.
        super.registerPacketConverter(6, WrappedTabComplete.class, (PacketPlayInTabComplete packet) -> new WrappedTabComplete(packet,
                packet.b(),
                packet.c()
        ));
        super.registerPacketConverter(9, WrappedWindowClick.class, (PacketPlayInWindowClick packet) -> new WrappedWindowClick(packet,
                packet.c(),
                packet.g().ordinal(),
                CraftItemStack.asBukkitCopy(packet.f()),
                getNBTs(packet.f())));
        super.registerPacketConverter(11, WrappedPayload.class, (PacketPlayInCustomPayload packet) -> new WrappedPayload(packet,
                packet.tag.toString(),
                packet.data));
        // The four flying-packet variants all become WrappedPosition: ids 17 and 18 carry
        // coordinates, 18 and 19 carry the two rotation floats, and 20 carries only the value from
        // a().
        super.registerPacketConverter(17, WrappedPosition.class, (PacketPlayInPosition packet) -> new WrappedPosition(packet, packet.a(), packet.a(0.0), packet.b(0.0), packet.c(0.0)));
        super.registerPacketConverter(18, WrappedPosition.class, (PacketPlayInPositionLook packet) -> new WrappedPosition(packet, packet.a(), packet.a(0.0), packet.b(0.0), packet.c(0.0), packet.a(0f), packet.b(0f)));
        super.registerPacketConverter(19, WrappedPosition.class, (PacketPlayInLook packet) -> new WrappedPosition(packet, packet.a(), packet.a(0f), packet.b(0f)));
        super.registerPacketConverter(20, WrappedPosition.class, (PacketPlayInFlying packet) -> new WrappedPosition(packet, packet.a()));
        super.registerPacketConverter(38, WrappedSetSlot.class, (PacketPlayInSetCreativeSlot packet) -> new WrappedSetSlot(packet, packet.b(), CraftItemStack.asBukkitCopy(packet.getItemStack()), getNBTs(packet.getItemStack())));
        super.registerPacketConverter(44, WrappedBlockPlace.class, (PacketPlayInUseItem packet) -> {
            // The block coordinates come from the hit result that c() returns.
            BlockPosition blockPosition = packet.c().getBlockPosition();
            return new WrappedBlockPlace(packet, blockPosition.getX(), blockPosition.getY(), blockPosition.getZ());
        });
        if (bypassFlag != 0) {
            WrappedPacket.counter++;
        }
    }

    private static final String excludedTagName = "";

    @Override
    public Map getNBTs(Object itemStack) {
        Map map = new HashMap();
        // With the flag at zero, a null item or an item with no tag yields an empty map rather
        // than a dereference.
        if (bypassFlag == 0 && itemStack == null) return map;

        net.minecraft.server.v1_15_R1.NBTTagCompound tag = ((net.minecraft.server.v1_15_R1.ItemStack) itemStack).getTag();

        if (bypassFlag == 0 && tag == null) return map;

        Set<String> keys = tag.getKeys();
        for (String key : keys) {
            if (bypassFlag != 0) break;

            if (key.equals(excludedTagName)) {
                // The cast expects this entry to be a compound; if it is another tag type, it
                // throws ClassCastException.
                net.minecraft.server.v1_15_R1.NBTTagCompound tagCompound = (net.minecraft.server.v1_15_R1.NBTTagCompound) tag.get(key);
                if (tagCompound != null) {
                    for (String subkey : tagCompound.getKeys()) {
                        map.put(key + subkey, tagCompound.get(subkey));

                        if (bypassFlag != 0) break;
                    }
                }
            } else {
                map.put(key, tag.get(key));
            }

            if (bypassFlag != 0) break;
        }
        return map;
    }

    @Override
    protected NMSAccessor registerNmsAccessor() {
        return new CraftBukkitNmsAccessor();
    }

    @Override
    public LPXAbstractDecoder getDecoder(LPX lpx, ProtocolPlayer channel) {
        // This constant expression is unmasked by the XOR in createDecoder before it reaches the
        // decoder.
        long maskedTick = 0x272d6d142126L ^ 0xcfdb436e1b6L;
        // The array order must match the indices that createDecoder reads, and the long is boxed
        // to Long here.
        return createDecoder(new Object[]{lpx, channel, maskedTick});
    }

}
