// Stand-in internal for the Minecraft server's internals (host): a ByteBuf that forwards every call to the
// buffer it wraps, sharing its reader and writer index. The stand-in PacketDataSerializers and ProtocolSupport's
// WrappingBuffer extend it, as the real ones are ByteBufs over another buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;

public abstract class DelegatingByteBuf extends ByteBuf {

    private final ByteBuf delegate;

    protected DelegatingByteBuf(ByteBuf delegate) {
        this.delegate = delegate;
    }

    @Override public int capacity() { return delegate.capacity(); }
    @Override public ByteBuf capacity(int a) { return delegate.capacity(a); }
    @Override public int maxCapacity() { return delegate.maxCapacity(); }
    @Override public ByteBufAllocator alloc() { return delegate.alloc(); }
    @Override public ByteOrder order() { return delegate.order(); }
    @Override public ByteBuf order(ByteOrder a) { return delegate.order(a); }
    @Override public ByteBuf unwrap() { return delegate; }
    @Override public boolean isDirect() { return delegate.isDirect(); }
    @Override public boolean isReadOnly() { return delegate.isReadOnly(); }
    @Override public ByteBuf asReadOnly() { return delegate.asReadOnly(); }
    @Override public int readerIndex() { return delegate.readerIndex(); }
    @Override public ByteBuf readerIndex(int a) { return delegate.readerIndex(a); }
    @Override public int writerIndex() { return delegate.writerIndex(); }
    @Override public ByteBuf writerIndex(int a) { return delegate.writerIndex(a); }
    @Override public ByteBuf setIndex(int a0, int a1) { return delegate.setIndex(a0, a1); }
    @Override public int readableBytes() { return delegate.readableBytes(); }
    @Override public int writableBytes() { return delegate.writableBytes(); }
    @Override public int maxWritableBytes() { return delegate.maxWritableBytes(); }
    @Override public boolean isReadable() { return delegate.isReadable(); }
    @Override public boolean isReadable(int a) { return delegate.isReadable(a); }
    @Override public boolean isWritable() { return delegate.isWritable(); }
    @Override public boolean isWritable(int a) { return delegate.isWritable(a); }
    @Override public ByteBuf clear() { return delegate.clear(); }
    @Override public ByteBuf markReaderIndex() { return delegate.markReaderIndex(); }
    @Override public ByteBuf resetReaderIndex() { return delegate.resetReaderIndex(); }
    @Override public ByteBuf markWriterIndex() { return delegate.markWriterIndex(); }
    @Override public ByteBuf resetWriterIndex() { return delegate.resetWriterIndex(); }
    @Override public ByteBuf discardReadBytes() { return delegate.discardReadBytes(); }
    @Override public ByteBuf discardSomeReadBytes() { return delegate.discardSomeReadBytes(); }
    @Override public ByteBuf ensureWritable(int a) { return delegate.ensureWritable(a); }
    @Override public int ensureWritable(int a0, boolean a1) { return delegate.ensureWritable(a0, a1); }
    @Override public boolean getBoolean(int a) { return delegate.getBoolean(a); }
    @Override public byte getByte(int a) { return delegate.getByte(a); }
    @Override public short getUnsignedByte(int a) { return delegate.getUnsignedByte(a); }
    @Override public short getShort(int a) { return delegate.getShort(a); }
    @Override public short getShortLE(int a) { return delegate.getShortLE(a); }
    @Override public int getUnsignedShort(int a) { return delegate.getUnsignedShort(a); }
    @Override public int getUnsignedShortLE(int a) { return delegate.getUnsignedShortLE(a); }
    @Override public int getMedium(int a) { return delegate.getMedium(a); }
    @Override public int getMediumLE(int a) { return delegate.getMediumLE(a); }
    @Override public int getUnsignedMedium(int a) { return delegate.getUnsignedMedium(a); }
    @Override public int getUnsignedMediumLE(int a) { return delegate.getUnsignedMediumLE(a); }
    @Override public int getInt(int a) { return delegate.getInt(a); }
    @Override public int getIntLE(int a) { return delegate.getIntLE(a); }
    @Override public long getUnsignedInt(int a) { return delegate.getUnsignedInt(a); }
    @Override public long getUnsignedIntLE(int a) { return delegate.getUnsignedIntLE(a); }
    @Override public long getLong(int a) { return delegate.getLong(a); }
    @Override public long getLongLE(int a) { return delegate.getLongLE(a); }
    @Override public char getChar(int a) { return delegate.getChar(a); }
    @Override public float getFloat(int a) { return delegate.getFloat(a); }
    @Override public double getDouble(int a) { return delegate.getDouble(a); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1) { return delegate.getBytes(a0, a1); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2) { return delegate.getBytes(a0, a1, a2); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) { return delegate.getBytes(a0, a1, a2, a3); }
    @Override public ByteBuf getBytes(int a0, byte[] a1) { return delegate.getBytes(a0, a1); }
    @Override public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { return delegate.getBytes(a0, a1, a2, a3); }
    @Override public ByteBuf getBytes(int a0, ByteBuffer a1) { return delegate.getBytes(a0, a1); }
    @Override public ByteBuf getBytes(int a0, OutputStream a1, int a2) throws IOException { return delegate.getBytes(a0, a1, a2); }
    @Override public int getBytes(int a0, GatheringByteChannel a1, int a2) throws IOException { return delegate.getBytes(a0, a1, a2); }
    @Override public int getBytes(int a0, FileChannel a1, long a2, int a3) throws IOException { return delegate.getBytes(a0, a1, a2, a3); }
    @Override public CharSequence getCharSequence(int a0, int a1, Charset a2) { return delegate.getCharSequence(a0, a1, a2); }
    @Override public ByteBuf setBoolean(int a0, boolean a1) { return delegate.setBoolean(a0, a1); }
    @Override public ByteBuf setByte(int a0, int a1) { return delegate.setByte(a0, a1); }
    @Override public ByteBuf setShort(int a0, int a1) { return delegate.setShort(a0, a1); }
    @Override public ByteBuf setShortLE(int a0, int a1) { return delegate.setShortLE(a0, a1); }
    @Override public ByteBuf setMedium(int a0, int a1) { return delegate.setMedium(a0, a1); }
    @Override public ByteBuf setMediumLE(int a0, int a1) { return delegate.setMediumLE(a0, a1); }
    @Override public ByteBuf setInt(int a0, int a1) { return delegate.setInt(a0, a1); }
    @Override public ByteBuf setIntLE(int a0, int a1) { return delegate.setIntLE(a0, a1); }
    @Override public ByteBuf setLong(int a0, long a1) { return delegate.setLong(a0, a1); }
    @Override public ByteBuf setLongLE(int a0, long a1) { return delegate.setLongLE(a0, a1); }
    @Override public ByteBuf setChar(int a0, int a1) { return delegate.setChar(a0, a1); }
    @Override public ByteBuf setFloat(int a0, float a1) { return delegate.setFloat(a0, a1); }
    @Override public ByteBuf setDouble(int a0, double a1) { return delegate.setDouble(a0, a1); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1) { return delegate.setBytes(a0, a1); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2) { return delegate.setBytes(a0, a1, a2); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) { return delegate.setBytes(a0, a1, a2, a3); }
    @Override public ByteBuf setBytes(int a0, byte[] a1) { return delegate.setBytes(a0, a1); }
    @Override public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { return delegate.setBytes(a0, a1, a2, a3); }
    @Override public ByteBuf setBytes(int a0, ByteBuffer a1) { return delegate.setBytes(a0, a1); }
    @Override public int setBytes(int a0, InputStream a1, int a2) throws IOException { return delegate.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, ScatteringByteChannel a1, int a2) throws IOException { return delegate.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, FileChannel a1, long a2, int a3) throws IOException { return delegate.setBytes(a0, a1, a2, a3); }
    @Override public ByteBuf setZero(int a0, int a1) { return delegate.setZero(a0, a1); }
    @Override public int setCharSequence(int a0, CharSequence a1, Charset a2) { return delegate.setCharSequence(a0, a1, a2); }
    @Override public boolean readBoolean() { return delegate.readBoolean(); }
    @Override public byte readByte() { return delegate.readByte(); }
    @Override public short readUnsignedByte() { return delegate.readUnsignedByte(); }
    @Override public short readShort() { return delegate.readShort(); }
    @Override public short readShortLE() { return delegate.readShortLE(); }
    @Override public int readUnsignedShort() { return delegate.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return delegate.readUnsignedShortLE(); }
    @Override public int readMedium() { return delegate.readMedium(); }
    @Override public int readMediumLE() { return delegate.readMediumLE(); }
    @Override public int readUnsignedMedium() { return delegate.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return delegate.readUnsignedMediumLE(); }
    @Override public int readInt() { return delegate.readInt(); }
    @Override public int readIntLE() { return delegate.readIntLE(); }
    @Override public long readUnsignedInt() { return delegate.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return delegate.readUnsignedIntLE(); }
    @Override public long readLong() { return delegate.readLong(); }
    @Override public long readLongLE() { return delegate.readLongLE(); }
    @Override public char readChar() { return delegate.readChar(); }
    @Override public float readFloat() { return delegate.readFloat(); }
    @Override public double readDouble() { return delegate.readDouble(); }
    @Override public ByteBuf readBytes(int a) { return delegate.readBytes(a); }
    @Override public ByteBuf readSlice(int a) { return delegate.readSlice(a); }
    @Override public ByteBuf readRetainedSlice(int a) { return delegate.readRetainedSlice(a); }
    @Override public ByteBuf readBytes(ByteBuf a) { return delegate.readBytes(a); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1) { return delegate.readBytes(a0, a1); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1, int a2) { return delegate.readBytes(a0, a1, a2); }
    @Override public ByteBuf readBytes(byte[] a) { return delegate.readBytes(a); }
    @Override public ByteBuf readBytes(byte[] a0, int a1, int a2) { return delegate.readBytes(a0, a1, a2); }
    @Override public ByteBuf readBytes(ByteBuffer a) { return delegate.readBytes(a); }
    @Override public ByteBuf readBytes(OutputStream a0, int a1) throws IOException { return delegate.readBytes(a0, a1); }
    @Override public int readBytes(GatheringByteChannel a0, int a1) throws IOException { return delegate.readBytes(a0, a1); }
    @Override public CharSequence readCharSequence(int a0, Charset a1) { return delegate.readCharSequence(a0, a1); }
    @Override public int readBytes(FileChannel a0, long a1, int a2) throws IOException { return delegate.readBytes(a0, a1, a2); }
    @Override public ByteBuf skipBytes(int a) { return delegate.skipBytes(a); }
    @Override public ByteBuf writeBoolean(boolean a) { return delegate.writeBoolean(a); }
    @Override public ByteBuf writeByte(int a) { return delegate.writeByte(a); }
    @Override public ByteBuf writeShort(int a) { return delegate.writeShort(a); }
    @Override public ByteBuf writeShortLE(int a) { return delegate.writeShortLE(a); }
    @Override public ByteBuf writeMedium(int a) { return delegate.writeMedium(a); }
    @Override public ByteBuf writeMediumLE(int a) { return delegate.writeMediumLE(a); }
    @Override public ByteBuf writeInt(int a) { return delegate.writeInt(a); }
    @Override public ByteBuf writeIntLE(int a) { return delegate.writeIntLE(a); }
    @Override public ByteBuf writeLong(long a) { return delegate.writeLong(a); }
    @Override public ByteBuf writeLongLE(long a) { return delegate.writeLongLE(a); }
    @Override public ByteBuf writeChar(int a) { return delegate.writeChar(a); }
    @Override public ByteBuf writeFloat(float a) { return delegate.writeFloat(a); }
    @Override public ByteBuf writeDouble(double a) { return delegate.writeDouble(a); }
    @Override public ByteBuf writeBytes(ByteBuf a) { return delegate.writeBytes(a); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1) { return delegate.writeBytes(a0, a1); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) { return delegate.writeBytes(a0, a1, a2); }
    @Override public ByteBuf writeBytes(byte[] a) { return delegate.writeBytes(a); }
    @Override public ByteBuf writeBytes(byte[] a0, int a1, int a2) { return delegate.writeBytes(a0, a1, a2); }
    @Override public ByteBuf writeBytes(ByteBuffer a) { return delegate.writeBytes(a); }
    @Override public int writeBytes(InputStream a0, int a1) throws IOException { return delegate.writeBytes(a0, a1); }
    @Override public int writeBytes(ScatteringByteChannel a0, int a1) throws IOException { return delegate.writeBytes(a0, a1); }
    @Override public int writeBytes(FileChannel a0, long a1, int a2) throws IOException { return delegate.writeBytes(a0, a1, a2); }
    @Override public ByteBuf writeZero(int a) { return delegate.writeZero(a); }
    @Override public int writeCharSequence(CharSequence a0, Charset a1) { return delegate.writeCharSequence(a0, a1); }
    @Override public int indexOf(int a0, int a1, byte a2) { return delegate.indexOf(a0, a1, a2); }
    @Override public int bytesBefore(byte a) { return delegate.bytesBefore(a); }
    @Override public int bytesBefore(int a0, byte a1) { return delegate.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return delegate.bytesBefore(a0, a1, a2); }
    @Override public int forEachByte(ByteProcessor a) { return delegate.forEachByte(a); }
    @Override public int forEachByte(int a0, int a1, ByteProcessor a2) { return delegate.forEachByte(a0, a1, a2); }
    @Override public int forEachByteDesc(ByteProcessor a) { return delegate.forEachByteDesc(a); }
    @Override public int forEachByteDesc(int a0, int a1, ByteProcessor a2) { return delegate.forEachByteDesc(a0, a1, a2); }
    @Override public ByteBuf copy() { return delegate.copy(); }
    @Override public ByteBuf copy(int a0, int a1) { return delegate.copy(a0, a1); }
    @Override public ByteBuf slice() { return delegate.slice(); }
    @Override public ByteBuf retainedSlice() { return delegate.retainedSlice(); }
    @Override public ByteBuf slice(int a0, int a1) { return delegate.slice(a0, a1); }
    @Override public ByteBuf retainedSlice(int a0, int a1) { return delegate.retainedSlice(a0, a1); }
    @Override public ByteBuf duplicate() { return delegate.duplicate(); }
    @Override public ByteBuf retainedDuplicate() { return delegate.retainedDuplicate(); }
    @Override public int nioBufferCount() { return delegate.nioBufferCount(); }
    @Override public ByteBuffer nioBuffer() { return delegate.nioBuffer(); }
    @Override public ByteBuffer nioBuffer(int a0, int a1) { return delegate.nioBuffer(a0, a1); }
    @Override public ByteBuffer internalNioBuffer(int a0, int a1) { return delegate.internalNioBuffer(a0, a1); }
    @Override public ByteBuffer[] nioBuffers() { return delegate.nioBuffers(); }
    @Override public ByteBuffer[] nioBuffers(int a0, int a1) { return delegate.nioBuffers(a0, a1); }
    @Override public boolean hasArray() { return delegate.hasArray(); }
    @Override public byte[] array() { return delegate.array(); }
    @Override public int arrayOffset() { return delegate.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return delegate.hasMemoryAddress(); }
    @Override public long memoryAddress() { return delegate.memoryAddress(); }
    @Override public String toString(Charset a) { return delegate.toString(a); }
    @Override public String toString(int a0, int a1, Charset a2) { return delegate.toString(a0, a1, a2); }
    @Override public int hashCode() { return delegate.hashCode(); }
    @Override public boolean equals(Object a) { return delegate.equals(a); }
    @Override public int compareTo(ByteBuf a) { return delegate.compareTo(a); }
    @Override public String toString() { return delegate.toString(); }
    @Override public ByteBuf retain(int a) { return delegate.retain(a); }
    @Override public ByteBuf retain() { return delegate.retain(); }
    @Override public ByteBuf touch() { return delegate.touch(); }
    @Override public ByteBuf touch(Object a) { return delegate.touch(a); }
    @Override public int refCnt() { return delegate.refCnt(); }
    @Override public boolean release() { return delegate.release(); }
    @Override public boolean release(int a) { return delegate.release(a); }
}
