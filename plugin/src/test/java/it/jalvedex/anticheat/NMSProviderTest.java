package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedSetSlot;
import it.jalvedex.lpx.api.server.NMS;

import java.util.Map;

import net.minecraft.server.v1_16_R3.ItemStack;
import net.minecraft.server.v1_16_R3.NBTTagCompound;
import net.minecraft.server.v1_16_R3.PacketPlayInSetCreativeSlot;

import org.junit.jupiter.api.Test;

/** The supplier of a server version gives the adapter that wraps that version's packets for the checks. */
class NMSProviderTest {

    @Test
    void theAdapterWrapsACreativeSlotPacketWithItsItemAndTags() {
        NMS nms = (NMS) new NMSProvider().get();
        NBTTagCompound tag = new NBTTagCompound();
        tag.set("Damage", 3);
        ItemStack item = new ItemStack(2, tag);

        WrappedPacket wrapped = nms.getProviderByPacketId(40).apply(new PacketPlayInSetCreativeSlot(36, item));

        assertInstanceOf(WrappedSetSlot.class, wrapped);
        assertEquals(WrappedSetSlot.class, wrapped.getType());
        assertNotNull(((WrappedSetSlot) wrapped).getItemStack());
        assertEquals(Map.of("Damage", 3), nms.getNBTs(item));
        assertNull(nms.getProviderByPacketId(41));
    }
}
