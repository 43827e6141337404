// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.enchantments;

public class Enchantment {
    public static final Enchantment DURABILITY = new Enchantment("DURABILITY");

    private final String name;

    protected Enchantment(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Enchantment[" + name + "]";
    }
}
