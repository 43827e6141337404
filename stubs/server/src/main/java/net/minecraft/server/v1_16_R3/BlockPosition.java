// Stand-in for the Minecraft server's internals (host, 1.16 R3): only what the plugin calls.
package net.minecraft.server.v1_16_R3;

public class BlockPosition {

    private int x;
    private int y;
    private int z;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
