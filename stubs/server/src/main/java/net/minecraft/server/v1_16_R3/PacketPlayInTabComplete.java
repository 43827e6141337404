// Stand-in for the Minecraft server's internals (host, 1.16 R3): only what the plugin calls.
package net.minecraft.server.v1_16_R3;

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
