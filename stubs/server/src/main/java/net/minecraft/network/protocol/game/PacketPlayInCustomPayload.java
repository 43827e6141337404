// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.resources.MinecraftKey;

public class PacketPlayInCustomPayload {

    // The channel.
    public final MinecraftKey c;
    private final PacketDataSerializer data;

    public PacketPlayInCustomPayload(MinecraftKey channel, PacketDataSerializer data) {
        this.c = channel;
        this.data = data;
    }

    public PacketDataSerializer c() {
        return data;
    }
}
