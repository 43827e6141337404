// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.stream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Reads raw values from a stream, such as chunk data.
 */
public class NetStreamInput {

    private final DataInputStream in;

    public NetStreamInput(InputStream in) {
        this.in = new DataInputStream(in);
    }

    public byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        try {
            in.readFully(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes;
    }
}
