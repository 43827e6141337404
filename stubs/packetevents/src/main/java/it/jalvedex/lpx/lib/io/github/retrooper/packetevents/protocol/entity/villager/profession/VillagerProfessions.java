// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.entity.villager.profession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The villager professions by id. No mapping data is shipped, so no profession has a name:
 * getById(id) returns the profession registered under that id, registering a new unnamed one the
 * first time the id is asked for. The same id always gives the same profession.
 */
public final class VillagerProfessions {

    private static final Map<Integer, VillagerProfession> BY_ID = new ConcurrentHashMap<>();

    private VillagerProfessions() {
    }

    public static VillagerProfession getById(int id) {
        return BY_ID.computeIfAbsent(id, VillagerProfession::new);
    }
}
