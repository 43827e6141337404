// Stand-in for the Minecraft server's internals (host, 1.16 R3): only what the plugin calls.
package net.minecraft.server.v1_16_R3;

public class MinecraftKey {

    private String key;

    @Override
    public String toString() {
        return key;
    }
}
