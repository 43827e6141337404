// Stand-in for the Minecraft server's internals (host, 1.12 R1): only what the plugin calls.
package net.minecraft.server.v1_12_R1;

public class PacketPlayInUseItem {

    private BlockPosition position;

    public BlockPosition a() {
        return position;
    }
}
