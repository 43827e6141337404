// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.buffer;

import io.netty.buffer.ByteBuf;

/**
 * Static access to a netty ByteBuf held as an Object.
 */
public final class ByteBufHelper {

    private ByteBufHelper() {
    }

    public static int capacity(Object buffer) {
        return ((ByteBuf) buffer).capacity();
    }

    public static Object capacity(Object buffer, int capacity) {
        return ((ByteBuf) buffer).capacity(capacity);
    }

    public static int writerIndex(Object buffer) {
        return ((ByteBuf) buffer).writerIndex();
    }

    public static int readableBytes(Object buffer) {
        return ((ByteBuf) buffer).readableBytes();
    }

    /** The backing array of a heap buffer. */
    public static byte[] array(Object buffer) {
        return ((ByteBuf) buffer).array();
    }

    public static long readLong(Object buffer) {
        return ((ByteBuf) buffer).readLong();
    }

    /** A duplicate sharing the content, with its own indexes; the buffer's count is raised by one. */
    public static Object retainedDuplicate(Object buffer) {
        return ((ByteBuf) buffer).retainedDuplicate();
    }
}
