// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.function.ToIntFunction;

/**
 * An item kind. Known kinds come from {@link ItemTypes} and are compared by identity; an id that
 * is not known gets a kind of its own that only remembers the id.
 */
public class ItemType {

    private final ResourceLocation name;
    private final ToIntFunction<ClientVersion> ids;

    ItemType(ResourceLocation name, ToIntFunction<ClientVersion> ids) {
        this.name = name;
        this.ids = ids;
    }

    /** The name, or null for a kind only known by its id. */
    public ResourceLocation getName() {
        return name;
    }

    /** The id on the wire for the given version, -1 when not known. */
    public int getId(ClientVersion version) {
        return ids.applyAsInt(version);
    }

    @Override
    public String toString() {
        return name != null ? name.toString() : "item#" + ids.applyAsInt(ClientVersion.V_1_7_10);
    }
}
