// Stand-in for the Minecraft server's internals (host, 1.16 R3): only what the plugin calls.
package net.minecraft.server.v1_16_R3;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.DelegatingByteBuf;

public class PacketDataSerializer extends DelegatingByteBuf {

    public PacketDataSerializer(ByteBuf buf) {
        super(buf);
    }
}
