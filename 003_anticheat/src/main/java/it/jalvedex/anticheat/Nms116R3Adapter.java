/*
 * Adapts the 1.16 R3 server internals to the LPX packet abstraction. registerPacketConverters ties
 * numeric ids to functions that wrap incoming server packets in LPX wrapper objects, and the
 * item-based converters use getNBTs to flatten an item's NBT into a map. getDecoder packs the LPX
 * instance, the player and a long into an array for createDecoder, which unpacks them in that
 * order and builds a DefaultPlayerDecoder. The static flagged field is shared by converter
 * registration and NBT flattening and changes how both behave.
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

import net.minecraft.server.v1_16_R3.BlockPosition;
import net.minecraft.server.v1_16_R3.ItemStack;
import net.minecraft.server.v1_16_R3.NBTTagCompound;
import net.minecraft.server.v1_16_R3.PacketPlayInCustomPayload;
import net.minecraft.server.v1_16_R3.PacketPlayInFlying;
import net.minecraft.server.v1_16_R3.PacketPlayInSetCreativeSlot;
import net.minecraft.server.v1_16_R3.PacketPlayInTabComplete;
import net.minecraft.server.v1_16_R3.PacketPlayInUseItem;
import net.minecraft.server.v1_16_R3.PacketPlayInWindowClick;

import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;

public class Nms116R3Adapter extends NMS {

    public static boolean flagged;

    /**
     * The array must hold the LPX instance, the player and a boxed Long in that order; a wrong
     * type throws ClassCastException, and a null third element throws NullPointerException on
     * unboxing.
     */
    public PacketDecoder createDecoder(Object[] params) {
        LPX instance = (LPX)params[0];
        ProtocolPlayer player = (ProtocolPlayer)params[1];

        // The long from getDecoder is XORed with one more constant before it reaches the decoder,
        // so both constants must change together.
        long key = (Long)params[2] ^ 0x2a57d67700c1L;

        return new DefaultPlayerDecoder(key, instance, this, player);
    }

    @Override
    public void registerChecks(CheckManager checkManager) {
    }

    @Override
    protected void registerPacketConverters() {
        // Each registration pairs a numeric id with a wrapper class and a function that builds the
        // wrapper, keeping the raw packet as its first argument.
        super.registerPacketConverter(6, WrappedTabComplete.class, (Function<PacketPlayInTabComplete, WrappedTabComplete>) (packetPlayInTabComplete) ->
                new WrappedTabComplete(packetPlayInTabComplete, packetPlayInTabComplete.b(), packetPlayInTabComplete.c()));

        // The clicked item is copied into a Bukkit stack, and its NBT is flattened separately. The
        // click mode is passed as an enum ordinal, so reordering that enum changes the value.
        super.registerPacketConverter(9, WrappedWindowClick.class, (Function<PacketPlayInWindowClick, WrappedWindowClick>) (packetPlayInWindowClick) ->
                new WrappedWindowClick(packetPlayInWindowClick, packetPlayInWindowClick.c(), packetPlayInWindowClick.g().ordinal(), CraftItemStack.asBukkitCopy(packetPlayInWindowClick.f()), getNBTs(packetPlayInWindowClick.f())));

        // The channel tag is passed as a string together with the raw payload data.
        super.registerPacketConverter(11, WrappedPayload.class, (Function<PacketPlayInCustomPayload, WrappedPayload>) (packetPlayInCustomPayload -> new WrappedPayload(packetPlayInCustomPayload, packetPlayInCustomPayload.tag.toString(), packetPlayInCustomPayload.data)));

        // Ids 18 to 21 all build a WrappedPosition but use different constructor overloads:
        // coordinates only, coordinates with rotation, rotation only, or the a() flag alone.
        super.registerPacketConverter(18, WrappedPosition.class, (Function<PacketPlayInFlying.PacketPlayInPosition, WrappedPosition>) packetPlayInPosition -> new WrappedPosition(packetPlayInPosition, packetPlayInPosition.a(), packetPlayInPosition.a(0.0), packetPlayInPosition.b(0.0), packetPlayInPosition.c(0.0)));
        super.registerPacketConverter(19, WrappedPosition.class, (Function<PacketPlayInFlying.PacketPlayInPositionLook, WrappedPosition>) packetPlayInPositionLook -> new WrappedPosition(packetPlayInPositionLook, packetPlayInPositionLook.a(), packetPlayInPositionLook.a(0.0), packetPlayInPositionLook.b(0.0), packetPlayInPositionLook.c(0.0), packetPlayInPositionLook.a(0.0F), packetPlayInPositionLook.b(0.0F)));
        super.registerPacketConverter(20, WrappedPosition.class, (Function<PacketPlayInFlying.PacketPlayInLook, WrappedPosition>) packetPlayInLook -> new WrappedPosition(packetPlayInLook, packetPlayInLook.a(), packetPlayInLook.a(0.0F), packetPlayInLook.b(0.0F)));
        super.registerPacketConverter(21, WrappedPosition.class, (Function<PacketPlayInFlying, WrappedPosition>) packetPlayInFlying -> new WrappedPosition(packetPlayInFlying, packetPlayInFlying.a()));
        super.registerPacketConverter(40, WrappedSetSlot.class, (Function<PacketPlayInSetCreativeSlot, WrappedSetSlot>) (packetPlayInSetCreativeSlot) -> new WrappedSetSlot(packetPlayInSetCreativeSlot, packetPlayInSetCreativeSlot.b(), CraftItemStack.asBukkitCopy(packetPlayInSetCreativeSlot.getItemStack()), getNBTs(packetPlayInSetCreativeSlot.getItemStack())));
        // The hit result's block position is unpacked into integer x, y and z.
        super.registerPacketConverter(46, WrappedBlockPlace.class, (Function<PacketPlayInUseItem, WrappedBlockPlace>) (packetPlayInUseItem -> {
            BlockPosition blockPosition = packetPlayInUseItem.c().getBlockPosition();
            return new WrappedBlockPlace(packetPlayInUseItem, blockPosition.getX(), blockPosition.getY(), blockPosition.getZ());
        }));

        // When flagged is set, the shared static serial is bumped after every converter is
        // registered.
        if (flagged)
            WrappedPacket.packetSerial++;
    }


    /**
     * Convert NBTTagCompound From Net.Minecraft.Server.ItemStack into Java Map...
     * @param o ItemStack...
     * @return Map (String, Object) with all required compounds values...
     */
    @Override
    public Map getNBTs(Object o) {
        // Each call returns a new map, and it stays empty for a null item or an item with no tag.
        Map<String, Object> maps = new HashMap<>();
        if (o == null)
            return maps;

        // Any argument that is not a server ItemStack throws ClassCastException here.
        NBTTagCompound nbtTagCompound = (((ItemStack)o).getTag());
        if (nbtTagCompound == null)
            return maps;

        for (String s : nbtTagCompound.getKeys()) {

            // Only the key equal to skipKey is flattened; every other top-level key is copied as
            // it is.
            if (s.equals(skipKey)) {
                // the entries of this nested compound are flattened into the map
                NBTTagCompound tagCompound = (NBTTagCompound) nbtTagCompound.get(s);
                if (tagCompound == null)
                    continue;

                for (String key : tagCompound.getKeys()) {
                    // Inner keys are appended to the outer key with no separator, so outer key s
                    // and inner key k become s followed by k. A later put with an equal combined
                    // key overwrites the earlier one.
                    maps.put(s + "" + key, tagCompound.get(key));
                    // When flagged is set, only the first inner entry is kept, and the checks
                    // after it end the outer loop after the first top-level key.
                    if (flagged)
                        break;
                }
                if (flagged)
                    break;
            }else {
                // The stored values are the raw NBT objects, not converted Java values.
                maps.put(s, nbtTagCompound.get(s));
            }
            if (flagged)
                break;
        }
        return maps;
    }

    @Override
    protected NMSAccessor registerNmsAccessor() {
        // A fresh accessor is created on each call.
        return new NmsAccessorImpl2();
    }

    /**
     * It is assigned once, in the static initializer below, before any instance exists.
     */
    private static final String skipKey;

    static {
        // the key is stored XOR-encoded with a repeating seven-value mask
        char[] chars = "".toCharArray();
        // Each character is XORed with one of seven masks chosen by its index modulo 7, so the
        // masks repeat every seven characters.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 31;
                    break;
                case 1:
                    mask = 5;
                    break;
                case 2:
                    mask = 18;
                    break;
                case 3:
                    mask = 13;
                    break;
                case 4:
                    mask = 5;
                    break;
                case 5:
                    mask = 108;
                    break;
                default:
                    mask = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning gives a canonical instance, but comparison still uses equals.
        skipKey = new String(chars).intern();
    }

    @Override
    public LPXAbstractDecoder getDecoder(LPX instance, ProtocolPlayer player) {
        // The key is the XOR of two constants, and createDecoder applies one more XOR.
        long key = 0x272d6d142126L ^ 0x3e5c171ed586L;

        // The element order must match the casts in createDecoder.
        Object[] o = {instance, player, key};
        return createDecoder(o);
    }
}
