// Stand-in for the Minecraft server's internals (host, 1.12 R1): only what the plugin calls.
// A connection protocol (handshake, play, status, login): it creates the packet of an id.
package net.minecraft.server.v1_12_R1;

public class EnumProtocol {

    // Creates an empty packet of the given id and direction; the stand-in host registers no packets.
    public Packet<?> a(EnumProtocolDirection direction, int id) {
        return null;
    }
}
