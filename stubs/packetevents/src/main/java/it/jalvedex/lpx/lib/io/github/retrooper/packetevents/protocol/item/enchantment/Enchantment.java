// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.enchantment;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;

/**
 * One enchantment of an item: its kind and level.
 */
public class Enchantment {

    private final EnchantmentType type;
    private final int level;

    public Enchantment(EnchantmentType type, int level) {
        this.type = type;
        this.level = level;
    }

    public EnchantmentType getType() {
        return type;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return type + " " + level;
    }
}
