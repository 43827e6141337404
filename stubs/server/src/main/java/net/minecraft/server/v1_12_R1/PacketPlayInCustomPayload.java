// Stand-in for the Minecraft server's internals (host, 1.12 R1): only what the plugin calls.
package net.minecraft.server.v1_12_R1;

public class PacketPlayInCustomPayload {

    private final String channel;
    private final PacketDataSerializer data;

    public PacketPlayInCustomPayload(String channel, PacketDataSerializer data) {
        this.channel = channel;
        this.data = data;
    }

    public String a() {
        return channel;
    }

    public PacketDataSerializer b() {
        return data;
    }
}
