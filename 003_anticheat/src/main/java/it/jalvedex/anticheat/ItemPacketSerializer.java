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
    private boolean valid = true;

    public ItemPacketSerializer(final ByteBuf list, final ProtocolPlayer player) {
        super(list);
        this.player = player;
    }

    @Override
    public ByteBuf getByteBuf() {
        ByteBuf byteBuf = this;
        return byteBuf;
    }

    @Override
    public int getVarInt() {
        int amount = this.e();
        return amount;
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
        ItemStack itemstack = null;
        short short1 = this.readShort();
        if (short1 >= 0) {
            final byte b0 = this.readByte();
            final short short2 = this.readShort();
            itemstack = new ItemStack(Item.getById(short1), (int) b0, (int) short2);
            final NBTTagCompound nbttagcompound = this.h();
            if (player.handleChecks(WrappedLegacyNBT.class, new WrappedLegacyNBT(itemstack, nbttagcompound)) != CheckResult.DENY) {
                itemstack.setTag(nbttagcompound);
            } else {
                valid = false;
                return itemstack;
            }
            if (itemstack.getTag() != null) {
                CraftItemStack.setItemMeta(itemstack, CraftItemStack.getItemMeta(itemstack));
            }
        }
        return itemstack;
    }

}
