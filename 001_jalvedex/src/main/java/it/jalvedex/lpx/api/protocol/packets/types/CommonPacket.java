package it.jalvedex.lpx.api.protocol.packets.types;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

/**
 * Any packet (key of the FLOOD_A and FLOOD_B checks).
 */
public class CommonPacket extends WrappedPacket {
    public CommonPacket(Object packet) {
        super(packet);
    }
}
