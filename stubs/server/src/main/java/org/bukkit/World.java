// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit;

public interface World {
    String getName();

    boolean isChunkLoaded(int x, int z);
}
