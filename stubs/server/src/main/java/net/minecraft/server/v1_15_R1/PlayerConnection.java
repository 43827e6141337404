// Stand-in for the Minecraft server's internals (host, 1.15 R1): only what the plugin calls.
package net.minecraft.server.v1_15_R1;

public class PlayerConnection {

    public NetworkManager networkManager;

    // Writes the packet to the player's channel.
    public void sendPacket(Packet<?> packet) {
        networkManager.channel.writeAndFlush(packet);
    }
}
