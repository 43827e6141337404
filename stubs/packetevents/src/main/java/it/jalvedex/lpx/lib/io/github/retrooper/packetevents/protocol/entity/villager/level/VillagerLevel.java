// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.entity.villager.level;

/** The five villager levels; the id is the level number the game sends (1 to 5). */
public enum VillagerLevel {
    NOVICE,
    APPRENTICE,
    JOURNEYMAN,
    EXPERT,
    MASTER;

    public int getId() {
        return ordinal() + 1;
    }

    /** The level with the given id, or null when the id is not 1 to 5. */
    public static VillagerLevel getById(int id) {
        VillagerLevel[] levels = values();
        return id >= 1 && id <= levels.length ? levels[id - 1] : null;
    }
}
