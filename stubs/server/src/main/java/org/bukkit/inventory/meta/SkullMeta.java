// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta {
    boolean setOwner(String owner);
}
