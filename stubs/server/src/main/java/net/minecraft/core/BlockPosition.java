// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.core;

public class BlockPosition {

    private int x;
    private int y;
    private int z;

    public int u() {
        return x;
    }

    public int v() {
        return y;
    }

    public int w() {
        return z;
    }
}
