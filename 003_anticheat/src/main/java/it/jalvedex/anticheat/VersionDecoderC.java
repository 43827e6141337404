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
import net.minecraft.network.protocol.game.PacketPlayInTabComplete;

import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;

/**
 * The adapter of a 1.17 R1 server. The server's internal names it calls are those of the 1.18 R2 adapter,
 * which the shared net.minecraft packages carry.
 */
public class VersionDecoderC extends NMS {

    @Override
    protected void registerPacketConverters() {
        registerPacketConverter(0x0008, WrappedWindowClick.class, (Function<net.minecraft.network.protocol.game.PacketPlayInWindowClick, WrappedWindowClick>) packetPlayInWindowClick ->
                new WrappedWindowClick(
                        packetPlayInWindowClick,
                        packetPlayInWindowClick.c(),
                        packetPlayInWindowClick.g().ordinal(),
                        CraftItemStack.asBukkitCopy(packetPlayInWindowClick.e()),
                        getNBTs(packetPlayInWindowClick.e())
                )
        );
        registerPacketConverter(0x0011, WrappedPosition.class, (Function<PacketPlayInFlying.PacketPlayInPosition, WrappedPosition>) packetPlayInFlying ->
                new WrappedPosition(packetPlayInFlying,
                        packetPlayInFlying.a(),
                        packetPlayInFlying.a(0.0),
                        packetPlayInFlying.b(0.0),
                        packetPlayInFlying.c(0.0)
                )
        );
        registerPacketConverter(0x000A, WrappedPayload.class, (Function<PacketPlayInCustomPayload, WrappedPayload>) packetPlayInCustomPayload ->
                new WrappedPayload(
                        packetPlayInCustomPayload,
                        packetPlayInCustomPayload.c.toString(),
                        packetPlayInCustomPayload.c()
                )
        );
        registerPacketConverter(0x0012, WrappedPosition.class, (Function<PacketPlayInFlying.PacketPlayInPositionLook, WrappedPosition>) packetPlayInFlyingPositionLook ->
                new WrappedPosition(packetPlayInFlyingPositionLook,
                        packetPlayInFlyingPositionLook.a(),
                        packetPlayInFlyingPositionLook.a(0.0),
                        packetPlayInFlyingPositionLook.b(0.0),
                        packetPlayInFlyingPositionLook.c(0.0),
                        packetPlayInFlyingPositionLook.a(0.0F),
                        packetPlayInFlyingPositionLook.b(0.0F)
                )
        );
        registerPacketConverter(0x0013, WrappedPosition.class, (Function<PacketPlayInFlying.PacketPlayInLook, WrappedPosition>) packetPlayInFlyingLook ->
                new WrappedPosition(packetPlayInFlyingLook,
                        packetPlayInFlyingLook.a(),
                        packetPlayInFlyingLook.a(0.0F),
                        packetPlayInFlyingLook.b(0.0F)
                )
        );

        if(flag)
            WrappedPacket.packetSerial++;

        registerPacketConverter(0x0014, WrappedPosition.class, (Function<net.minecraft.network.protocol.game.PacketPlayInFlying, WrappedPosition>) packetPlayInFlying ->
                new WrappedPosition(
                        packetPlayInFlying,
                        packetPlayInFlying.a()
                )
        );
        registerPacketConverter(0x0028, WrappedSetSlot.class, (Function<net.minecraft.network.protocol.game.PacketPlayInSetCreativeSlot, WrappedSetSlot>) packetPlayInSetCreativeSlot ->
                new WrappedSetSlot(
                        packetPlayInSetCreativeSlot,
                        packetPlayInSetCreativeSlot.b(),
                        CraftItemStack.asBukkitCopy(packetPlayInSetCreativeSlot.c()),
                        getNBTs(packetPlayInSetCreativeSlot.c())
                )
        );
        registerPacketConverter(0x002E, WrappedBlockPlace.class, (Function<net.minecraft.network.protocol.game.PacketPlayInUseItem, WrappedBlockPlace>) packetPlayInUseItem ->
        {
            BlockPosition blockPosition = packetPlayInUseItem.c().a();
            return new WrappedBlockPlace(packetPlayInUseItem,
                    blockPosition.u(),
                    blockPosition.v(),
                    blockPosition.w()
            );
        });
        registerPacketConverter(0x0006, WrappedTabComplete.class, (Function<PacketPlayInTabComplete, WrappedTabComplete>) packetPlayInTabComplete ->
            new WrappedTabComplete(
                    packetPlayInTabComplete,
                    packetPlayInTabComplete.b(),
                    packetPlayInTabComplete.c()
        ));

    }

    @Override
    protected NMSAccessor registerNmsAccessor() {
        return new NmsAccessorV17();
    }

    @Override
    public LPXAbstractDecoder getDecoder(LPX instance, ProtocolPlayer protocolPlayer) {
        return new DecoderV18(instance, this, (short) 0, 0x6776656d95e8L, protocolPlayer);
    }

    @Override
    public void registerChecks(CheckManager checkManager) {

    }

    public static boolean flag = false;

    @Override
    public Map getNBTs(Object object) {
        Map map = new HashMap();
        if (object == null)
            return map;

        NBTTagCompound nbtTagCompound = ((net.minecraft.world.item.ItemStack) object).t();

        if (nbtTagCompound == null)
            return map;

        for (String key : nbtTagCompound.d()) {
            if (key.equals(excludedTagName)) {
                NBTTagCompound subcompound = (NBTTagCompound) nbtTagCompound.c(key);

                if (subcompound == null)
                    continue;

                for (String key1 : subcompound.d()) {
                    map.put(key + "" + key1, subcompound.c(key1));
                }
            } else
                map.put(key, nbtTagCompound.c(key));

        }
        return map;
    }

    // The name of the compound whose entries are stored under combined keys; blank in this copy, as in the
    // other adapters.
    private static final String excludedTagName = "";
}
