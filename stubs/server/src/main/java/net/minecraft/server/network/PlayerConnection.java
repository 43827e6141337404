// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.server.network;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;

public class PlayerConnection {

    // The network manager field is named a in 1.17 and 1.18 R2, b in 1.19 R2.
    public NetworkManager a;
    public NetworkManager b;

    // Writes the packet to the player's channel (named sendPacket in 1.17, a in 1.18 R2 and 1.19 R2).
    public void sendPacket(Packet<?> packet) {
        a.m.writeAndFlush(packet);
    }

    public void a(Packet<?> packet) {
        sendPacket(packet);
    }
}
