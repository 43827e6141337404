// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.resources;

public class MinecraftKey {

    private String key;

    @Override
    public String toString() {
        return key;
    }
}
