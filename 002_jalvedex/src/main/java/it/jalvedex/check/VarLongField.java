package it.jalvedex.check;

public class VarLongField extends ErrorReporter<VarLongField> {

    private long value;

    public VarLongField(final long value) {
        super(CheckIds.WORLD_BORDER_WARNING_DELAY);
        this.value = value;
    }

    public VarLongField(final PacketBuffer reader) {
        super(reader);
    }

    @Override
    public void read() {
        this.value = (long) readMultiVersional(VersionComparison.NEWER_THAN_OR_EQUALS,
            ProtocolVersion.V_1_19, ErrorReporter::readVarInt, ErrorReporter::readVarLong);
    }

    @Override
    public void write() {
        writeMultiVersional(VersionComparison.NEWER_THAN_OR_EQUALS,
            ProtocolVersion.V_1_19, this.value, (buffer, value) -> buffer.writeVarInt(Math.toIntExact(value)), ErrorReporter::writeVarLong);
    }

    @Override
    public void copy(final VarLongField type) {
        this.value = type.value;
    }
}
