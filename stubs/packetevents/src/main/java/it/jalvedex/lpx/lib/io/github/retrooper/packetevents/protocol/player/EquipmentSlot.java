// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;

/**
 * The equipment slots of an entity, with their ids on the wire: before 1.9 there is no off hand
 * (hand 0, boots 1 .. helmet 4); from 1.9 on hand 0, off hand 1, boots 2 .. helmet 5, then body
 * (1.20.5) and saddle (1.21.5).
 */
public enum EquipmentSlot {
    MAIN_HAND(0, 0),
    OFF_HAND(-1, 1),
    BOOTS(1, 2),
    LEGGINGS(2, 3),
    CHEST_PLATE(3, 4),
    HELMET(4, 5),
    BODY(-1, 6),
    SADDLE(-1, 7);

    private final int legacyId;
    private final int id;

    EquipmentSlot(int legacyId, int id) {
        this.legacyId = legacyId;
        this.id = id;
    }

    public int getId(ServerVersion version) {
        return version.isOlderThan(ServerVersion.V_1_9) ? legacyId : id;
    }

    public static EquipmentSlot getById(ServerVersion version, int id) {
        for (EquipmentSlot slot : values()) {
            if (slot.getId(version) == id) {
                return slot;
            }
        }
        return null;
    }
}
