// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.network.protocol.game;

public class PacketPlayInTabComplete {

    private int transactionId;
    private String text;

    // The transaction id getter is named b() in 1.18 R2 to 1.19 R2, a() in 1.19 R3.
    public int a() {
        return transactionId;
    }

    public int b() {
        return transactionId;
    }

    public String c() {
        return text;
    }
}
