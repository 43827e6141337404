/*
 * Reads item stacks from a packet buffer and runs the player's checks on each stack's NBT before
 * the tag is attached. One denied check marks the whole serializer invalid for good, and callers
 * read this through isValid.
 */
package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.LPXPacketDataSerializer;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedLegacyNBT;

import net.minecraft.server.v1_12_R1.Item;
import net.minecraft.server.v1_12_R1.ItemStack;
import net.minecraft.server.v1_12_R1.NBTTagCompound;
import net.minecraft.server.v1_12_R1.PacketDataSerializer;

import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;

public class ItemPacketDataSerializer extends PacketDataSerializer implements LPXPacketDataSerializer {

    private final ProtocolPlayer player;
    private boolean valid = true;

    public ItemPacketDataSerializer(final ByteBuf buf, final ProtocolPlayer player) {
        super(buf);
        this.player = player;
    }

    @Override
    public ItemStack k() {
        final int id = readShort();
        // A negative item id denotes an empty stack
        if (id < 0) {
            return ItemStack.a;
        }
        final int amount = readByte();
        final int damage = readShort();
        final ItemStack itemstack = new ItemStack(Item.getById(id), amount, damage);
        final NBTTagCompound nbt = j();
        // The tag is attached only after the checks pass, so denied NBT never reaches the returned
        // stack.
        if (player.handleChecks(WrappedLegacyNBT.class, new WrappedLegacyNBT(itemstack, nbt)) != CheckResult.DENY) {
            itemstack.setTag(nbt);
            // Rewrites the tag from the Bukkit meta view of the same stack.
            if(itemstack.getTag() != null) {
                CraftItemStack.setItemMeta(itemstack, CraftItemStack.getItemMeta(itemstack));
            }
        } else {
            // Nothing sets this back to true.
            valid = false;
        }
        return itemstack;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public ByteBuf getByteBuf() {
        return this;
    }

    @Override
    public int getVarInt() {
        return g();
    }

    @Override
    public void readItem() {
        // Discards the stack but still moves the buffer past one item and runs its checks.
        k();
    }
}
