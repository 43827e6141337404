/*
 * Maps incoming packets built from the CraftBukkit v1_8_R3 server classes to the library's wrapper
 * objects, registers the checks that inspect them, and builds decoders for each player.
 * registerPacketConverters ties packet ids to lambdas that build wrappers, attaching the item and
 * a flattened tag map where a packet carries an item. getProtocolDecoder and
 * registerPacketConverters share two static counters, loadCount here and
 * WrappedPacket.packetSerial. Within this class, each of these counters only advances once the
 * other is nonzero.
 */
package it.jalvedex.anticheat;

import it.jalvedex.check.BookNbtCheck;
import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.handlers.LPXAbstractDecoder;
import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedBlockPlace;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedItemPacket;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedLegacyNBT;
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

import net.minecraft.server.v1_8_R3.BlockPosition;
import net.minecraft.server.v1_8_R3.ItemStack;
import net.minecraft.server.v1_8_R3.NBTTagCompound;
import net.minecraft.server.v1_8_R3.PacketPlayInBlockPlace;
import net.minecraft.server.v1_8_R3.PacketPlayInCustomPayload;
import net.minecraft.server.v1_8_R3.PacketPlayInFlying;
import net.minecraft.server.v1_8_R3.PacketPlayInSetCreativeSlot;
import net.minecraft.server.v1_8_R3.PacketPlayInTabComplete;
import net.minecraft.server.v1_8_R3.PacketPlayInWindowClick;

import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;

public class Nms18Adapter extends NMS {

    @Override
    protected void registerPacketConverters() {
        // As in every registration here, the cast to a Function over the concrete packet class
        // gives the lambda its parameter type. The plain flying packet, id 0x0003, is wrapped with
        // one extra value. The position, look and position-and-look variants that follow pass
        // four, three and six.
        registerPacketConverter(0x0003, WrappedPosition.class, (Function<PacketPlayInFlying, WrappedPosition>) packetPlayInFlying ->
                new WrappedPosition(packetPlayInFlying,
                        packetPlayInFlying.f()
                )
        );

        // Once getProtocolDecoder has made loadCount nonzero, every later registration pass bumps
        // the shared packetSerial once. The bump falls between the flying and the position
        // registrations.
        if(loadCount != 0) {
            WrappedPacket.packetSerial++;
        }

        registerPacketConverter(0x0004, WrappedPosition.class, (Function<PacketPlayInFlying.PacketPlayInPosition, WrappedPosition>) packetPlayInFlyingPosition ->
                new WrappedPosition(packetPlayInFlyingPosition,
                        packetPlayInFlyingPosition.f(),
                        packetPlayInFlyingPosition.a(),
                        packetPlayInFlyingPosition.b(),
                        packetPlayInFlyingPosition.c()
                )
        );
        registerPacketConverter(0x0005, WrappedPosition.class, (Function<PacketPlayInFlying.PacketPlayInLook, WrappedPosition>) packetPlayInFlyingLook ->
                new WrappedPosition(packetPlayInFlyingLook,
                        packetPlayInFlyingLook.f(),
                        packetPlayInFlyingLook.d(),
                        packetPlayInFlyingLook.e()
                )
        );
        registerPacketConverter(0x0006, WrappedPosition.class, (Function<PacketPlayInFlying.PacketPlayInPositionLook, WrappedPosition>) packetPlayInFlyingPositionLook ->
                new WrappedPosition(packetPlayInFlyingPositionLook,
                        packetPlayInFlyingPositionLook.f(),
                        packetPlayInFlyingPositionLook.a(),
                        packetPlayInFlyingPositionLook.b(),
                        packetPlayInFlyingPositionLook.c(),
                        packetPlayInFlyingPositionLook.d(),
                        packetPlayInFlyingPositionLook.e()
                )
        );
        // On this server build, the block-place wrapper carries the BlockPosition coordinates
        // together with the held item. The item is converted to a Bukkit ItemStack and also
        // flattened by getNBTs.
        registerPacketConverter(0x0008, WrappedBlockPlace.class, (Function<PacketPlayInBlockPlace, WrappedBlockPlace>) packetPlayInBlockPlace -> {
            BlockPosition blockPosition = packetPlayInBlockPlace.a();
            return new WrappedBlockPlace(packetPlayInBlockPlace,
                    blockPosition.getX(),
                    blockPosition.getY(),
                    blockPosition.getZ(),
                    CraftItemStack.asBukkitCopy(packetPlayInBlockPlace.getItemStack()),
                    getNBTs(packetPlayInBlockPlace.getItemStack())
            );
        });
        // Window clicks and creative slot sets pass the same server item to both the Bukkit
        // conversion and getNBTs, so the wrapper's stack and its tag map describe one item.
        registerPacketConverter(0x000E, WrappedWindowClick.class, (Function<PacketPlayInWindowClick, WrappedWindowClick>) packetPlayInWindowClick ->
                new WrappedWindowClick(
                        packetPlayInWindowClick,
                        packetPlayInWindowClick.b(),
                        packetPlayInWindowClick.f(),
                        CraftItemStack.asBukkitCopy(packetPlayInWindowClick.e()),
                        getNBTs(packetPlayInWindowClick.e())
                )
        );
        registerPacketConverter(0x0010, WrappedSetSlot.class, (Function<PacketPlayInSetCreativeSlot, WrappedSetSlot>) packetPlayInSetCreativeSlot ->
                new WrappedSetSlot(
                        packetPlayInSetCreativeSlot,
                        packetPlayInSetCreativeSlot.a(),
                        CraftItemStack.asBukkitCopy(packetPlayInSetCreativeSlot.getItemStack()),
                        getNBTs(packetPlayInSetCreativeSlot.getItemStack())
                )
        );
        registerPacketConverter(0x0017, WrappedPayload.class, (Function<PacketPlayInCustomPayload, WrappedPayload>) packetPlayInCustomPayload ->
                new WrappedPayload(
                        packetPlayInCustomPayload,
                        packetPlayInCustomPayload.a(),
                        packetPlayInCustomPayload.b()
                )
        );
        // The tab-complete wrapper receives a constant 0 as its first value, where the 1.18
        // adapter reads that value from the packet.
        registerPacketConverter(0x0014, WrappedTabComplete.class, (Function<PacketPlayInTabComplete, WrappedTabComplete>) packetPlayInTabComplete ->
            new WrappedTabComplete(
                    packetPlayInTabComplete,
                    0,
                    packetPlayInTabComplete.a()
        ));
    }

    @Override
    protected NMSAccessor registerNmsAccessor() {
        // A new NmsAccessorImpl is returned on each call.
        return new NmsAccessorImpl();
    }

    /**
     * Public static counter shared by every adapter instance. getProtocolDecoder raises it and
     * registerPacketConverters reads it.
     */
    public static int loadCount = 0;

    @Override
    public LPXAbstractDecoder getProtocolDecoder(LPX instance, ProtocolPlayer protocolPlayer, boolean is17) throws Exception {

        final PacketDecoder base;
        // loadCount is read into a local before the reflective call and written back only after
        // construction succeeds. An exception from the constructor therefore leaves the counter
        // unchanged.
        int loadedCount = loadCount;
        try {
            // The ClientDecoder constructor taking LPX, NMS, ProtocolPlayer and boolean is looked
            // up by reflection and invoked with this adapter. Lookup or construction failures
            // surface as reflective exceptions, and the PacketDecoder cast throws
            // ClassCastException if the type does not match.
            base = (PacketDecoder) ClientDecoder.class.getConstructor(LPX.class, NMS.class, ProtocolPlayer.class, boolean.class).newInstance(instance, this, protocolPlayer, is17);
            // The counter grows by one per successful call only while packetSerial is nonzero. For
            // example, with packetSerial at 0, three calls leave loadCount at 0; with packetSerial
            // at 1, three calls raise loadCount from 0 to 3.
            if (WrappedPacket.packetSerial != 0) {
                loadedCount++;
            }
            loadCount = loadedCount;
            return base;
        } catch (Exception e) {
            // The exception is rethrown as it is, so callers see the same failure the reflective
            // call raised.
            throw e;
        }
    }

    @Override
    public LPXAbstractDecoder getDecoder(LPX instance, ProtocolPlayer protocolPlayer) {
        // Builds one DecoderV8 per call. The byte argument (byte) (0x00L >>> 56) evaluates to 0.
        return new DecoderV8(instance, (byte) (0x00L >>> 56), this, protocolPlayer, 0x1ce3b724a80dL);
    }

    @Override
    public void registerChecks(CheckManager checkManager) {
        // Six checks are registered, each keyed by the wrapper class it reads and by a check type.
        // Each lambda is a factory that creates a new check for a given player and its options.
        // Three of them, of types NETTY_B, FLOOD_D and CREATIVE_E, all listen on WrappedLegacyNBT.
        checkManager.register(WrappedLegacyNBT.class, (protocolPlayer, checkOptions) -> new BookNbtCheck(protocolPlayer, checkOptions), CheckType.NETTY_B);

        checkManager.register(WrappedLegacyNBT.class, (protocolPlayer, checkOptions) -> new FloodStackCheck(protocolPlayer, checkOptions), CheckType.FLOOD_D);

        checkManager.register(WrappedWindowClick.class, (protocolPlayer, checkOptions) -> new ClickWindowCheck(protocolPlayer, checkOptions), CheckType.WINDOW_A);

        checkManager.register(WrappedLegacyNBT.class, (protocolPlayer, checkOptions) -> new BookItemCheck(protocolPlayer, checkOptions), CheckType.CREATIVE_E);

        checkManager.register(WrappedPayload.class, (protocolPlayer, checkOptions) -> new BookPayloadCheck(protocolPlayer, checkOptions), CheckType.PAYLOAD_E);

        checkManager.register(WrappedItemPacket.class, (protocolPlayer, checkOptions) -> new ItemStackSizeCheck(protocolPlayer, checkOptions), CheckType.FLOOD_E);
    }

    @Override
    public Map getNBTs(Object object) {
        Map map = new HashMap();
        if (object == null)
            return map;

        NBTTagCompound nbtTagCompound = ((ItemStack) object).getTag();

        if (nbtTagCompound == null)
            return map;

        for (String key : nbtTagCompound.c()) {
            // Each key is stored with the tag held under it in the compound, so the map values are
            // server tag objects, not plain Java values.
            map.put(key, nbtTagCompound.get(key));
        }
        return map;
    }
}
