// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.resources.MinecraftKey;

public class PacketPlayInCustomPayload {

    // The channel.
    public MinecraftKey c;
    private PacketDataSerializer data;

    public PacketDataSerializer c() {
        return data;
    }
}
