// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

public class PacketPlayInTabComplete {

    private String text;

    public String a() {
        return text;
    }
}
