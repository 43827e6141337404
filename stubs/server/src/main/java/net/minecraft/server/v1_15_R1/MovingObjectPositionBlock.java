// Stand-in for the Minecraft server's internals (host, 1.15 R1): only what the plugin calls.
package net.minecraft.server.v1_15_R1;

public class MovingObjectPositionBlock {

    private BlockPosition blockPosition;

    public BlockPosition getBlockPosition() {
        return blockPosition;
    }
}
