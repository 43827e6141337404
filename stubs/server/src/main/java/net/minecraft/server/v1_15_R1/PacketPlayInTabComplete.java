// Stand-in for the Minecraft server's internals (host, 1.15 R1): only what the plugin calls.
package net.minecraft.server.v1_15_R1;

public class PacketPlayInTabComplete {

    private final int transactionId;
    private final String text;

    public PacketPlayInTabComplete(int transactionId, String text) {
        this.transactionId = transactionId;
        this.text = text;
    }

    public int b() {
        return transactionId;
    }

    public String c() {
        return text;
    }
}
