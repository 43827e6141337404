// Stand-in for the Minecraft server's internals (host, 1.16 R3): only what the plugin calls.
package net.minecraft.server.v1_16_R3;

public class PlayerConnection {

    public NetworkManager networkManager;

    // Writes the packet to the player's channel.
    public void sendPacket(Packet<?> packet) {
        networkManager.channel.writeAndFlush(packet);
    }
}
