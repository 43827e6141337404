// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
// A connection protocol (handshake, play, status, login): it reads the packet of an id.
package net.minecraft.network;

import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.network.protocol.Packet;

public class EnumProtocol {

    // Reads the packet of the given id and direction from the buffer; the stand-in host registers no packets.
    public Packet<?> a(EnumProtocolDirection direction, int id, PacketDataSerializer serializer) {
        return null;
    }
}
