// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.entity.villager.type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The villager types by id. No mapping data is shipped, so no type has a name: getById(id) returns
 * the type registered under that id, registering a new unnamed one the first time the id is asked
 * for. The same id always gives the same type.
 */
public final class VillagerTypes {

    private static final Map<Integer, VillagerType> BY_ID = new ConcurrentHashMap<>();

    private VillagerTypes() {
    }

    public static VillagerType getById(int id) {
        return BY_ID.computeIfAbsent(id, VillagerType::new);
    }
}
