// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.component;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;

/**
 * A kind of item data component (1.20.5 and newer), holding values of type T.
 */
public final class ComponentType<T> {

    private final ResourceLocation name;

    ComponentType(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
