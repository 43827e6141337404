// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPosition;

public class MovingObjectPositionBlock {

    private BlockPosition blockPosition;

    public BlockPosition a() {
        return blockPosition;
    }
}
