// Stand-in for the Minecraft server's internals (host, 1.15 R1): only what the plugin calls.
package net.minecraft.server.v1_15_R1;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.DelegatingByteBuf;

public class PacketDataSerializer extends DelegatingByteBuf {

    public PacketDataSerializer(ByteBuf buf) {
        super(buf);
    }
}
