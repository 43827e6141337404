// Stand-in for the Minecraft server's internals (host, 1.15 R1): only what the plugin calls.
package net.minecraft.server.v1_15_R1;

public class PacketPlayInTabComplete {

    private int transactionId;
    private String text;

    public int b() {
        return transactionId;
    }

    public String c() {
        return text;
    }
}
