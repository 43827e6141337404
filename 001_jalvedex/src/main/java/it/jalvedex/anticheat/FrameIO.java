/*
 * Length-prefixed framing over byte streams. writeFrame writes a four-byte big-endian length, then
 * the payload, then flushes, and readFrame reads that length back and then exactly that many
 * bytes. Both take their stream and data packed in an Object array.
 */
package it.jalvedex.anticheat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FrameIO {
    private FrameIO() {
    }

    public static void writeFrame(Object[] argsPair) throws IOException {
        // argsPair[0] must be an OutputStream and argsPair[1] a byte[], or the casts throw
        // ClassCastException.
        OutputStream destination = (OutputStream) argsPair[0];
        byte[] payload = (byte[]) argsPair[1];
        DataOutputStream outputStream = new DataOutputStream(destination);
        outputStream.writeInt(payload.length);
        outputStream.write(payload);
        outputStream.flush();
    }
    public static byte[] readFrame(Object[] argsPair) throws IOException {
        InputStream source = (InputStream) argsPair[0];
        DataInputStream inputStream = new DataInputStream(source);
        // readInt throws EOFException if the stream ends before four bytes arrive.
        int length = inputStream.readInt();
        if (length < 0) {
            throw new IOException("Invalid frame length: " + length);
        }
        // The buffer is capped at 8192, so a large declared length reserves nothing up front.
        // Example: 20000 is read as 8192, 8192 and 3616 bytes, and 0 returns an empty array.
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream data = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            // readFully blocks until n bytes arrive or throws EOFException.
            inputStream.readFully(chunk, 0, n);
            data.write(chunk, 0, n);
            remaining -= n;
        }
        return data.toByteArray();
    }
}
