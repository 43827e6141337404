// Stand-in for the Minecraft server's internals (host, 1.12 R1): only what the plugin calls.
package net.minecraft.server.v1_12_R1;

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
