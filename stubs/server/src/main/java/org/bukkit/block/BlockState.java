// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.block;

import org.bukkit.material.MaterialData;

public interface BlockState {
    MaterialData getData();
}
