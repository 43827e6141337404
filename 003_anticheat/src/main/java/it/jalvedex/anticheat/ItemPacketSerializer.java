/*
 * Reads item stacks from a packet buffer and runs each stack's NBT through the player's checks
 * before the tag is attached. A denied tag is dropped and marks this serializer invalid for the
 * rest of its life, which callers read through `isValid`.
 */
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
import net.minecraft.server.v1_8_R3.PacketDataSerializer;

import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;

public class ItemPacketSerializer extends PacketDataSerializer implements LPXPacketDataSerializer {

    private final ProtocolPlayer player;
    /**
     * Starts true and is never set back to true once a check denies a tag.
     */
    private boolean valid = true;

    public ItemPacketSerializer(final ByteBuf list, final ProtocolPlayer player) {
        super(list);
        this.player = player;
    }

    @Override
    public ByteBuf getByteBuf() {
        return this;
    }

    @Override
    public int getVarInt() {
        return this.e();
    }

    @Override
    public void readItem() throws IOException {
        this.readItemStack();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    public ItemStack readItemStack() throws IOException {
        ItemStack stack = null;
        short id = this.readShort();
        // A negative id means no item, and null is returned without reading further.
        if (id >= 0) {
            final byte amount = this.readByte();
            final short damage = this.readShort();
            stack = new ItemStack(Item.getById(id), amount, damage);
            final NBTTagCompound compound = this.h();
            // On DENY the stack is returned without its tag and the remaining steps are skipped.
            if (player.handleChecks(WrappedLegacyNBT.class, new WrappedLegacyNBT(stack, compound)) != CheckResult.DENY) {
                stack.setTag(compound);
            } else {
                valid = false;
                return stack;
            }
            // Round-trips the tag through Bukkit's item meta and writes the result back onto the
            // stack.
            if (stack.getTag() != null) {
                CraftItemStack.setItemMeta(stack, CraftItemStack.getItemMeta(stack));
            }
        }
        return stack;
    }

}
