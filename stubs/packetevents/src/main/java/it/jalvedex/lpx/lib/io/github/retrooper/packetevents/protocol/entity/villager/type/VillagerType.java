// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.entity.villager.type;

/** A villager type (the biome look of a villager), known by its id; see {@link VillagerTypes}. */
public final class VillagerType {

    private final int id;

    VillagerType(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "villager_type#" + id;
    }
}
