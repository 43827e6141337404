// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The data components an item stack adds (a present value) or removes (an empty value) against
 * its item's defaults.
 */
public class PatchableComponentMap {

    private final Map<ComponentType<?>, Optional<?>> patches = new LinkedHashMap<>();

    public Map<ComponentType<?>, Optional<?>> getPatches() {
        return patches;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getOptional(ComponentType<T> type) {
        Optional<?> patch = patches.get(type);
        return patch == null ? Optional.empty() : (Optional<T>) patch;
    }
}
