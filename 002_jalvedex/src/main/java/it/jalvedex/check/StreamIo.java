/*
 * Frames byte arrays on streams as a four-byte big-endian length followed by the payload;
 * writeFrame and readFrame are the two sides of this format, each taking its stream and data from
 * an Object array.
 */
package it.jalvedex.check;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamIo {
    
    private StreamIo() {
        // Private Utility Class
    }
    
    /**
     * args[0] is the OutputStream and args[1] the payload; a 3-byte payload goes out as 00 00 00
     * 03 followed by the three bytes.
     */
    public static void writeFrame(Object[] args) throws IOException {
        OutputStream out = (OutputStream) args[0];
        byte[] data =(byte[]) args[1];
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(data.length);
        dos.write(data);
        dos.flush();
    }
    
    public static byte[] readFrame(Object[] args) throws IOException {
        InputStream in = (InputStream) args[0];
        DataInputStream dis = new DataInputStream(in);
        int length = dis.readInt();
        // A negative length cannot be a real frame size, so it is rejected before any read.
        if (length < 0) {
            throw new IOException("Invalid frame length: " + length);
        }
        return readBytes(dis, length);
    }
    
    private static byte[] readBytes(InputStream in, int length) throws IOException {
        // Capping the chunk at 8192 keeps a large claimed length from allocating everything up
        // front; a length of 0 skips the loop and returns an empty array.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (read < 0) {
                // The stream ending before the declared length is read is reported as
                // EOFException.
                throw new EOFException();
            }
            buffer.write(chunk, 0, read);
            remaining -= read;
        }
        return buffer.toByteArray();
    }
    
}
