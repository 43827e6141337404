// Stand-in for CraftBukkit, the Minecraft server's API implementation (host): only what the plugin calls.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import net.minecraft.server.level.EntityPlayer;
import org.bukkit.entity.Player;

// Abstract: the stand-in implements none of Player's methods, it only declares the handle to the server's player.
public abstract class CraftPlayer implements Player {

    public abstract EntityPlayer getHandle();
}
