// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.enchantment.type;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;

/**
 * An enchantment kind, known by its name (legacy numeric ids keep the number as the name).
 */
public class EnchantmentType {

    private final ResourceLocation name;

    public EnchantmentType(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EnchantmentType && name.equals(((EnchantmentType) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
