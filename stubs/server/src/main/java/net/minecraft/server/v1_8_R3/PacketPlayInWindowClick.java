// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

public class PacketPlayInWindowClick {

    private int slot;
    private ItemStack itemStack;
    private int mode;

    public int b() {
        return slot;
    }

    public ItemStack e() {
        return itemStack;
    }

    public int f() {
        return mode;
    }
}
