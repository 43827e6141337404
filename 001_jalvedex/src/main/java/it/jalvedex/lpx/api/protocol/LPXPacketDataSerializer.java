package it.jalvedex.lpx.api.protocol;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * Reads the data of a server packet from its buffer.
 */
public interface LPXPacketDataSerializer {
    ByteBuf getByteBuf();

    int getVarInt();

    void readItem() throws IOException;

    boolean isValid();
}
