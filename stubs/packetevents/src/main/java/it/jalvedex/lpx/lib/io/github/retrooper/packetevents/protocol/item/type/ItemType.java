// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.states.type.StateType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.Set;

/**
 * An item kind. Known kinds come from {@link ItemTypes} and are compared by identity; an id that
 * is not known gets a kind of its own that only remembers the id. The plugin also has kinds of its own.
 */
public interface ItemType {

    /** The name, or null for a kind only known by its id. */
    ResourceLocation getName();

    /** The id on the wire for the given version, -1 when not known. */
    int getId(ClientVersion version);

    int getMaxAmount();

    int getMaxDurability();

    boolean isMusicDisc();

    Set<ItemTypes.ItemAttribute> getAttributes();

    boolean hasAttribute(ItemTypes.ItemAttribute attribute);

    /** The item left in the crafting grid after this one is used, or null. */
    ItemType getCraftRemainder();

    /** The block the item places, or null. */
    StateType getPlacedType();
}
