// Stand-in for the Minecraft server's internals (host, 1.12 R1): only what the plugin calls.
package net.minecraft.server.v1_12_R1;

public class PacketPlayInTabComplete {

    private String text;

    public String a() {
        return text;
    }
}
