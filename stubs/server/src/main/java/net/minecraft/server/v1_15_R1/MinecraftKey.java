// Stand-in for the Minecraft server's internals (host, 1.15 R1): only what the plugin calls.
package net.minecraft.server.v1_15_R1;

public class MinecraftKey {

    private final String key;

    public MinecraftKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
