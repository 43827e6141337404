// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();

    Block getRelative(BlockFace face);

    BlockState getState();
}
