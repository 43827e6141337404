package it.jalvedex.lpx.api.protocol.packets.types;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

/**
 * A tab completion request.
 */
public class WrappedTabComplete extends WrappedPacket {
    private final int transactionId;
    private final String text;

    public WrappedTabComplete(Object packet, int transactionId, String text) {
        super(packet);
        this.transactionId = transactionId;
        this.text = text;
    }
}
