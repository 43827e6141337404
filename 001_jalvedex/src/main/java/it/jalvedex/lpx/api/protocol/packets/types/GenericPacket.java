package it.jalvedex.lpx.api.protocol.packets.types;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

/**
 * A packet that is not one of the other wrapped kinds (key of the PLACE_B, FLOOD_F and COMMAND_A checks).
 */
public class GenericPacket extends WrappedPacket {
    public GenericPacket(Object packet) {
        super(packet);
    }
}
