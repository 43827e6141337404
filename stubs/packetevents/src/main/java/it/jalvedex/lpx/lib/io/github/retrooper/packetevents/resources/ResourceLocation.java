// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources;

import java.util.Objects;

/**
 * A namespaced id such as minecraft:book.
 */
public class ResourceLocation {

    public static final String DEFAULT_NAMESPACE = "minecraft";

    protected final String namespace;
    protected final String key;

    public ResourceLocation(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** Parses "namespace:key"; without a colon the namespace is minecraft. */
    public ResourceLocation(String location) {
        int colon = location.indexOf(':');
        if (colon < 0) {
            this.namespace = DEFAULT_NAMESPACE;
            this.key = location;
        } else {
            this.namespace = location.substring(0, colon);
            this.key = location.substring(colon + 1);
        }
    }

    public static ResourceLocation minecraft(String key) {
        return new ResourceLocation(DEFAULT_NAMESPACE, key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResourceLocation)) {
            return false;
        }
        ResourceLocation other = (ResourceLocation) obj;
        return namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
