// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.entity.villager.profession;

/** A villager profession, known by its id; see {@link VillagerProfessions}. */
public final class VillagerProfession {

    private final int id;

    VillagerProfession(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "villager_profession#" + id;
    }
}
