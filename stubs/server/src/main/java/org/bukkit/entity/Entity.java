// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.util.Vector;

public interface Entity {
    Vector getVelocity();
}
