// Working replacement for the relocated packet library: only what the plugin calls.
// No mapping data ships with this replacement. Each name defined gets as its id the number of names defined
// before it, the same id for every version the builder covers. getDataIndex(version) is the index of the
// newest covered version that is not newer than the given one (0 for a version older than all of them).
// unloadFileMappings() drops the ids handed out so far; names defined after it count from 0 again.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.mappings;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the ids of a registry (such as the particle types) for the versions it covers, oldest first.
 */
public class TypesBuilder {

    private final ClientVersion[] versions;
    private Map<String, TypesBuilderData> loaded = new HashMap<>();

    /** The mapping file's name is kept by the callers only; no file is read. */
    public TypesBuilder(String mappingName, ClientVersion... versions) {
        this.versions = versions;
    }

    public ClientVersion[] getVersions() {
        return versions;
    }

    public int getDataIndex(ClientVersion version) {
        int index = 0;
        for (int i = 0; i < versions.length; i++) {
            if (version.isNewerThanOrEquals(versions[i])) {
                index = i;
            }
        }
        return index;
    }

    /** The entry for a name ("namespace:key", or a key in the minecraft namespace). */
    public TypesBuilderData defineFromArray(String name) {
        return loaded.computeIfAbsent(name, key -> {
            int[] ids = new int[versions.length];
            Arrays.fill(ids, loaded.size());
            return new TypesBuilderData(this, new ResourceLocation(key), ids);
        });
    }

    public void unloadFileMappings() {
        loaded = new HashMap<>();
    }
}
