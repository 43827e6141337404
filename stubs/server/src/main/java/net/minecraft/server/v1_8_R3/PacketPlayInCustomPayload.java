// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

public class PacketPlayInCustomPayload {

    private String channel;
    private PacketDataSerializer data;

    public String a() {
        return channel;
    }

    public PacketDataSerializer b() {
        return data;
    }
}
