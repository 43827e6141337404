package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.api.protocol.LPXPacketDataSerializer;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.network.PacketDataSerializer;

public class ReflectivePacketSerializer extends PacketDataSerializer implements LPXPacketDataSerializer {

    public ReflectivePacketSerializer(ByteBuf bytebuf) {
        super(bytebuf);
    }

    @Override
    public ByteBuf getByteBuf() {
        // PacketDataSerializer is itself a ByteBuf, so the wrapper is returned rather than the
        // buffer given to the constructor.
        return this;
    }

    @Override
    public int getVarInt() {
        try {
            // This looks up the superclass's public method "k" by name at runtime. If the lookup
            // or the call fails, an unchecked exception is thrown so that callers never receive
            // a made-up value.
            return (int) this.getClass().getSuperclass().getMethod("k").invoke(this);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void readItem() {
        try {
            // This calls the superclass method "o" by name. Failures are rethrown as an
            // unchecked exception.
            this.getClass().getSuperclass().getMethod("o").invoke(this);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isValid() {
        // This always returns true, whatever the buffer holds.
        return true;
    }

    @Override
    public int compareTo(ByteBuf other) {
        return super.compareTo(other);
    }
}
