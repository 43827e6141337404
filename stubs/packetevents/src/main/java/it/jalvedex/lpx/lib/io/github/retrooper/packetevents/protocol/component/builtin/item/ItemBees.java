// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.component.builtin.item;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;

import java.util.List;

/**
 * The bees component: the bees stored in a hive item.
 */
public class ItemBees {

    private final List<BeeEntry> bees;

    public ItemBees(List<BeeEntry> bees) {
        this.bees = bees;
    }

    public List<BeeEntry> getBees() {
        return bees;
    }

    /** One stored bee. */
    public static class BeeEntry {

        private final NBTCompound entityData;

        public BeeEntry(NBTCompound entityData) {
            this.entityData = entityData;
        }

        public NBTCompound getEntityData() {
            return entityData;
        }
    }
}
