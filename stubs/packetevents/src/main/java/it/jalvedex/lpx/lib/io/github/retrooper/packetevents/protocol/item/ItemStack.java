// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item;

import io.netty.buffer.ByteBuf;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.component.ComponentType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.component.PatchableComponentMap;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.enchantment.Enchantment;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTNumber;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A stack of items as packets carry it: kind, amount, NBT (before 1.20.5) and, from 1.20.5 on, the
 * data components. Components are kept as the bytes that were read and written back unchanged;
 * they are not decoded.
 */
public class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(ItemTypes.AIR, 0, null, 0);

    private final ItemType type;
    private int amount;
    private NBTCompound nbt;
    private final int legacyData;
    private PatchableComponentMap components;
    private int addedComponents;
    private int removedComponents;
    private byte[] componentData;

    private ItemStack(ItemType type, int amount, NBTCompound nbt, int legacyData) {
        this.type = type;
        this.amount = amount;
        this.nbt = nbt;
        this.legacyData = legacyData;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ItemType getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return type == ItemTypes.AIR || amount <= 0;
    }

    public NBTCompound getNBT() {
        return nbt;
    }

    public void setNBT(NBTCompound nbt) {
        this.nbt = nbt;
    }

    public PatchableComponentMap getComponents() {
        if (components == null) {
            components = new PatchableComponentMap();
        }
        return components;
    }

    /** Replaces the components; null drops them all, the undecoded ones included. */
    public void setComponents(PatchableComponentMap components) {
        this.components = components;
        this.addedComponents = 0;
        this.removedComponents = 0;
        this.componentData = null;
    }

    public <T> Optional<T> getComponent(ComponentType<T> type) {
        return components == null ? Optional.empty() : components.getOptional(type);
    }

    /**
     * The enchantments written in the NBT: "Enchantments" with named ids from 1.13 on, "ench" with
     * numeric ids before.
     */
    public List<Enchantment> getEnchantments(ClientVersion version) {
        if (nbt == null) {
            return Collections.emptyList();
        }
        boolean flat = version.isNewerThanOrEquals(ClientVersion.V_1_13);
        NBTList<NBTCompound> list = nbt.getCompoundListTagOrNull(flat ? "Enchantments" : "ench");
        if (list == null) {
            return Collections.emptyList();
        }
        List<Enchantment> enchantments = new ArrayList<>();
        for (NBTCompound entry : list.getTags()) {
            NBT id = entry.getTagOrNull("id");
            ResourceLocation name;
            if (id instanceof NBTString) {
                name = new ResourceLocation(((NBTString) id).getValue());
            } else if (id instanceof NBTNumber) {
                name = ResourceLocation.minecraft(String.valueOf(((NBTNumber) id).getAsInt()));
            } else {
                continue;
            }
            int level = entry.getNumberTagValueOrDefault("lvl", 0).intValue();
            enchantments.add(new Enchantment(new EnchantmentType(name), level));
        }
        return enchantments;
    }

    @Override
    public String toString() {
        return "ItemStack(" + type + " x" + amount + (nbt != null ? ", " + nbt : "") + ")";
    }

    // ---- wire format

    // A fresh empty stack, so that a caller changing it does not change EMPTY
    private static ItemStack empty() {
        return new ItemStack(ItemTypes.AIR, 0, null, 0);
    }

    /** Reads a stack in the format of the wrapper's server version. */
    public static ItemStack read(PacketWrapper<?> wrapper) {
        ServerVersion version = wrapper.getServerVersion();
        ClientVersion ids = version.toClientVersion();
        if (version.isNewerThanOrEquals(ServerVersion.V_1_20_5)) {
            int amount = wrapper.readVarInt();
            if (amount <= 0) {
                return empty();
            }
            ItemType type = ItemTypes.getById(ids, wrapper.readVarInt());
            ItemStack stack = new ItemStack(type, amount, null, 0);
            stack.addedComponents = wrapper.readVarInt();
            stack.removedComponents = wrapper.readVarInt();
            ByteBuf buf = (ByteBuf) wrapper.getBuffer();
            int start = buf.readerIndex();
            if (stack.addedComponents > 0) {
                // Added components cannot be told apart without their codecs: they run to the end
                buf.readerIndex(buf.writerIndex());
            } else {
                for (int i = 0; i < stack.removedComponents; i++) {
                    wrapper.readVarInt();
                }
            }
            byte[] data = new byte[buf.readerIndex() - start];
            buf.getBytes(start, data);
            stack.componentData = data;
            return stack;
        }
        if (version.isNewerThanOrEquals(ServerVersion.V_1_13_2)) {
            if (!wrapper.readBoolean()) {
                return empty();
            }
            ItemType type = ItemTypes.getById(ids, wrapper.readVarInt());
            int amount = wrapper.readByte();
            return new ItemStack(type, amount, wrapper.readNBT(), 0);
        }
        int id = wrapper.readShort();
        if (id < 0) {
            return empty();
        }
        ItemType type = ItemTypes.getById(ids, id);
        int amount = wrapper.readByte();
        int legacyData = version.isOlderThan(ServerVersion.V_1_13) ? wrapper.readShort() : 0;
        return new ItemStack(type, amount, wrapper.readNBT(), legacyData);
    }

    /** Writes a stack in the format of the wrapper's server version. */
    public static void write(PacketWrapper<?> wrapper, ItemStack stack) {
        ServerVersion version = wrapper.getServerVersion();
        ClientVersion ids = version.toClientVersion();
        boolean empty = stack == null || stack.isEmpty();
        if (version.isNewerThanOrEquals(ServerVersion.V_1_20_5)) {
            if (empty) {
                wrapper.writeVarInt(0);
                return;
            }
            wrapper.writeVarInt(stack.amount);
            wrapper.writeVarInt(typeId(stack, ids));
            wrapper.writeVarInt(stack.addedComponents);
            wrapper.writeVarInt(stack.removedComponents);
            if (stack.componentData != null) {
                wrapper.writeBytes(stack.componentData);
            }
            return;
        }
        if (version.isNewerThanOrEquals(ServerVersion.V_1_13_2)) {
            if (empty) {
                wrapper.writeBoolean(false);
                return;
            }
            wrapper.writeBoolean(true);
            wrapper.writeVarInt(typeId(stack, ids));
            wrapper.writeByte(stack.amount);
            wrapper.writeNBT(stack.nbt);
            return;
        }
        if (empty) {
            wrapper.writeShort(-1);
            return;
        }
        wrapper.writeShort(typeId(stack, ids));
        wrapper.writeByte(stack.amount);
        if (version.isOlderThan(ServerVersion.V_1_13)) {
            wrapper.writeShort(stack.legacyData);
        }
        wrapper.writeNBT(stack.nbt);
    }

    private static int typeId(ItemStack stack, ClientVersion version) {
        int id = stack.type.getId(version);
        if (id < 0) {
            throw new IllegalStateException("No id known for " + stack.type + " on " + version);
        }
        return id;
    }

    /** Builds a stack. */
    public static class Builder {

        private ItemType type = ItemTypes.AIR;
        private int amount = 1;
        private NBTCompound nbt;

        public Builder type(ItemType type) {
            this.type = type;
            return this;
        }

        public Builder amount(int amount) {
            this.amount = amount;
            return this;
        }

        public Builder nbt(NBTCompound nbt) {
            this.nbt = nbt;
            return this;
        }

        public ItemStack build() {
            return new ItemStack(type, amount, nbt, 0);
        }
    }
}
