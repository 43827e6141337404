package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.LPXPacketDataSerializer;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedLegacyNBT;

import java.io.IOException;

import net.minecraft.server.v1_8_R3.Item;
import net.minecraft.server.v1_8_R3.ItemStack;
import net.minecraft.server.v1_8_R3.NBTTagCompound;

import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;

import protocolsupport.api.ProtocolVersion;
import protocolsupport.protocol.PacketDataSerializer;
import protocolsupport.utils.netty.WrappingBuffer;

/**
 * Parses item stacks from a legacy protocol buffer and records whether any item's NBT was
 * rejected, so callers can check isValid after reading.
 */
public class LegacyPacketDataSerializer extends PacketDataSerializer implements LPXPacketDataSerializer {

    private final ProtocolPlayer player;
    private boolean valid = true;

    public LegacyPacketDataSerializer(WrappingBuffer buffer, ProtocolVersion version, ProtocolPlayer player) {
        super(buffer, version);
        this.player = player;
    }

    // Reads an item stack, letting the player's checks decide whether its NBT is accepted
    @Override
    public ItemStack i() throws IOException {
        ItemStack stack = null;
        short id = readShort();
        if (id >= 0) {
            byte amount = readByte();
            short damage = readShort();
            stack = new ItemStack(Item.getById(id), amount, damage);
            NBTTagCompound compound = h();
            if (player.handleChecks(WrappedLegacyNBT.class, new WrappedLegacyNBT(stack, compound)) != CheckResult.DENY) {
                stack.setTag(compound);
            } else {
                // Once cleared, valid never becomes true again for this serializer.
                valid = false;
                // A rejected stack is returned without its tag and skips the item-meta round trip
                // below.
                return stack;
            }
            // Only tagged stacks go through the CraftBukkit meta round trip; a negative id yields
            // null.
            if (stack.getTag() != null) {
                CraftItemStack.setItemMeta(stack, CraftItemStack.getItemMeta(stack));
            }
        }
        return stack;
    }

    @Override
    public ByteBuf getByteBuf() {
        // The serializer itself is the buffer, so reads through the returned ByteBuf advance this
        // same reader index.
        return this;
    }

    @Override
    public int getVarInt() {
        return e();
    }

    @Override
    public void readItem() throws IOException {
        i();
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
