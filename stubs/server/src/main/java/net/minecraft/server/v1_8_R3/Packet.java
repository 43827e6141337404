// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

import java.io.IOException;

public interface Packet<T> {

    // Reads the packet's fields from the buffer; the stand-in packets have none to read.
    default void a(PacketDataSerializer serializer) throws IOException {
    }
}
