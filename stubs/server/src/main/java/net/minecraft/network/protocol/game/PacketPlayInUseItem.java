// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.MovingObjectPositionBlock;

public class PacketPlayInUseItem {

    private MovingObjectPositionBlock target;

    public MovingObjectPositionBlock c() {
        return target;
    }
}
