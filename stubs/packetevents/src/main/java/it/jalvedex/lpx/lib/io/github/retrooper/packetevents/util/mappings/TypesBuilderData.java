// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.mappings;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;

/**
 * One entry of a {@link TypesBuilder}: its name and its id at each of the builder's data indices.
 */
public class TypesBuilderData {

    private final TypesBuilder builder;
    private final ResourceLocation name;
    private final int[] data;

    TypesBuilderData(TypesBuilder builder, ResourceLocation name, int[] data) {
        this.builder = builder;
        this.name = name;
        this.data = data;
    }

    /** The builder that defined the entry, whose getDataIndex picks the id for a version. */
    public TypesBuilder getBuilder() {
        return builder;
    }

    public ResourceLocation getName() {
        return name;
    }

    public int[] getData() {
        return data;
    }
}
