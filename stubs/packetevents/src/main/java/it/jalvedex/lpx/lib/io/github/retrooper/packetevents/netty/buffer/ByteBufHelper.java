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

    /** Raises the buffer's reference count by one and returns it. */
    public static Object retain(Object buffer) {
        return ((ByteBuf) buffer).retain();
    }

    public static void writeBytes(Object buffer, byte[] bytes) {
        ((ByteBuf) buffer).writeBytes(bytes);
    }

    public static void writeBytes(Object buffer, byte[] bytes, int offset, int length) {
        ((ByteBuf) buffer).writeBytes(bytes, offset, length);
    }

    public static void writeByte(Object buffer, int value) {
        ((ByteBuf) buffer).writeByte(value);
    }

    public static void writeBoolean(Object buffer, boolean value) {
        ((ByteBuf) buffer).writeBoolean(value);
    }

    public static void writeChar(Object buffer, int value) {
        ((ByteBuf) buffer).writeChar(value);
    }

    public static void writeShort(Object buffer, int value) {
        ((ByteBuf) buffer).writeShort(value);
    }

    public static void writeInt(Object buffer, int value) {
        ((ByteBuf) buffer).writeInt(value);
    }

    public static void writeLong(Object buffer, long value) {
        ((ByteBuf) buffer).writeLong(value);
    }

    public static void writeFloat(Object buffer, float value) {
        ((ByteBuf) buffer).writeFloat(value);
    }

    public static void writeDouble(Object buffer, double value) {
        ((ByteBuf) buffer).writeDouble(value);
    }

    // The obfuscator's flow flags that the plugin's buffer output stream reads on this class,
    // set so that it takes its plain path (set up the buffer; write every char).
    private static int skipSetupFlag;
    private static int repeatFlag = 1;

    public static int skipSetupFlag() {
        return skipSetupFlag;
    }

    public static int repeatFlag() {
        return repeatFlag;
    }
}
