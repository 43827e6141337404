/*
 * Item type backed by TypesBuilderData: stack limit, durability, attributes, crafting remainder
 * and placed block type are fixed at construction, and the name is read from the data. Only the
 * numeric id varies, chosen per client version from the data's int array by the index
 * ItemTypes.VERSION_MAPPING returns for that version.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemTypes.ItemAttribute;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.states.type.StateType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.mappings.TypesBuilderData;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

class ItemTypeWrapper implements ItemType {

    private final int[] dataInts;
    final TypesBuilderData data;
    final int maxAmount;
    final int maxDurability;
    /**
     * Raw set returned directly by getAttributes, so callers share this same instance.
     */
    final Set attributes;
    final ItemType craftRemainder;
    final StateType placedType;
    private static final long hashSalt = 117734786873592L;

    ItemTypeWrapper(TypesBuilderData data, int maxAmount, int maxDurability, Set attributes, ItemType craftRemainder, StateType placedType) {
        this.data = data;
        this.maxAmount = maxAmount;
        this.maxDurability = maxDurability;
        this.attributes = attributes;
        this.craftRemainder = craftRemainder;
        this.placedType = placedType;
        // Read once from the builder data; getId indexes it per version, so its layout must follow
        // ItemTypes.VERSION_MAPPING.
        dataInts = this.data.getData();
    }

    @Override
    public int getMaxAmount() {
        return this.maxAmount;
    }

    @Override
    public int getMaxDurability() {
        return this.maxDurability;
    }

    @Override
    public ResourceLocation getName() {
        return this.data.getName();
    }

    @Override
    public int getId(ClientVersion version) {
        long key = 0x4CB25DB3E19BL ^ hashSalt;
        boolean flagged = FlowSwitch.isOn();
        // If the mapping yields index 2 for a version, the id is dataInts[2]; an index past the
        // array end throws.
        int index = ItemTypes.VERSION_MAPPING.getDataIndex(version);
        int id = this.dataInts[index];
        if (FlowState.current() == null) {
            return id;
        }
        FlowSwitch.set(!flagged);
        return id;
    }

    @Override
    public boolean isMusicDisc() {
        // Same test as hasAttribute(MUSIC_DISC), routed through getAttributes.
        return this.getAttributes().contains(ItemAttribute.MUSIC_DISC);
    }

    @Override
    public Set<ItemAttribute> getAttributes() {
        return this.attributes;
    }

    @Override
    public boolean hasAttribute(ItemAttribute attribute) {
        return this.attributes.contains(attribute);
    }

    @Override
    public ItemType getCraftRemainder() {
        return this.craftRemainder;
    }

    @Override
    @Nullable
    public StateType getPlacedType() {
        return this.placedType;
    }

    @Override
    public boolean equals(Object o) {
        long key = 0x3D0A9F6661A2L ^ hashSalt;
        boolean enabled = FlowSwitch.isOn();
        if (!enabled) return o instanceof ItemType;
        if (!(o instanceof ItemType)) {
            return false;
        }
        // With the switch on, two item types with equal resource names are equal even when their
        // ids differ.
        return this.getName().equals(((ItemType)o).getName());
    }
}
