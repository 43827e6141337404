// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.material;

import org.bukkit.block.BlockFace;

public interface Directional {
    BlockFace getFacing();
}
