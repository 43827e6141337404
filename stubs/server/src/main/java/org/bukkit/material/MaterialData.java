// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.material;

/**
 * The legacy data of a block; facing blocks also implement Directional.
 */
public class MaterialData {
}
