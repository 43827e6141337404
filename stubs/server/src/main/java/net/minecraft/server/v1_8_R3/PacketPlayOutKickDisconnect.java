// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

public class PacketPlayOutKickDisconnect implements Packet<Object> {

    private final IChatBaseComponent reason;

    public PacketPlayOutKickDisconnect(IChatBaseComponent reason) {
        this.reason = reason;
    }
}
