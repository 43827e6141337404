/*
 * Adapts a TypesBuilderData entry to the Named interface. The name comes straight from the data.
 * The id for a client version is read from the data's int array, at the index that
 * DataRegistry.fileMappings gives for that version. Both getId and equals read the shared
 * FlowSwitch state, and getId can also change it.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.mappings.TypesBuilderData;

class DataIndexView implements Named {
    final TypesBuilderData data;
    /**
     * The array is taken once at construction. getId indexes it by the version's data index, so an
     * index past its end throws.
     */
    private final int[] indices;

    DataIndexView(final TypesBuilderData data) {
        this.data = data;
        this.indices = this.data.getData();
    }

    @Override
    public ResourceLocation getName() {
        return this.data.getName();
    }

    @Override
    public int getId(final ClientVersion version) {
        final boolean localBoolean = FlowSwitch.isOn();
        final int dataIndex = DataRegistry.fileMappings.getDataIndex(version);
        final int id = this.indices[dataIndex];
        if (FlowState.current() != null) {
            // The switch is set to the opposite of the value read on entry, so each call made
            // while a flow state exists flips the shared switch.
            FlowSwitch.set(!localBoolean);
        }
        return id;
    }

    @Override
    public boolean equals(final Object other) {
        final boolean localBoolean = FlowSwitch.isOn();
        final boolean isCategory = other instanceof Named;
        // With the switch off only the type is compared.
        if (!localBoolean) {
            return isCategory;
        }
        if (isCategory) {
            // With the switch on, two Named objects are equal only when their resource names are
            // equal.
            return this.getName().equals(((Named)other).getName());
        }
        return false;
    }

}
