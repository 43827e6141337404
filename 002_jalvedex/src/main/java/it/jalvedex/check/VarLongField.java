/*
 * Wraps a server packet carrying a single long value whose wire form depends on server version:
 * from 1.19 on it is a VarInt, and before that a VarLong.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.VersionComparison;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;

public class VarLongField extends PacketWrapper<VarLongField> {

    private long value;

    public VarLongField(final long value) {
        super(PacketType.Play.Server.WORLD_BORDER_WARNING_DELAY);
        this.value = value;
    }

    public VarLongField(final PacketSendEvent reader) {
        super(reader);
    }

    @Override
    public void read() {
        // Widens the VarInt to long so that both branches yield the same type.
        this.value = (long) readMultiVersional(VersionComparison.NEWER_THAN_OR_EQUALS,
            ServerVersion.V_1_19, wrapper -> (long) wrapper.readVarInt(), PacketWrapper::readVarLong);
    }

    @Override
    public void write() {
        // Math.toIntExact throws ArithmeticException for values outside int range, such as
        // 3000000000, instead of writing a truncated VarInt.
        writeMultiVersional(VersionComparison.NEWER_THAN_OR_EQUALS,
            ServerVersion.V_1_19, this.value, (buffer, value) -> buffer.writeVarInt(Math.toIntExact(value)), PacketWrapper::writeVarLong);
    }

    @Override
    public void copy(final VarLongField type) {
        // Copies only the value field.
        this.value = type.value;
    }
}
