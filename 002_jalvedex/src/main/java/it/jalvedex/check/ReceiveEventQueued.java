package it.jalvedex.check;

public class ReceiveEventQueued extends PacketEvent {
    public ReceiveEventQueued(Object channel, ClientSession connection, Object byteBuf, Object encoder, boolean sent) throws CodecException {
        super(channel, connection, byteBuf, encoder, sent);
    }

    protected ReceiveEventQueued(int id, PacketType packetType, ProtocolVersion serverVersion, Object channel, ClientSession connection, Object player, Object byteBuf) throws CodecException {
        super(id, packetType, serverVersion, channel, connection, player, byteBuf);
    }

    @Override
    public ReceiveEventQueued clone() {
        try {
            Object retainedDuplicate = BufferUtil.retainedDuplicate(this.getByteBuf());

            return new ReceiveEventQueued(getPacketId(), this.getPacketType(), this.getServerVersion(), this.getChannel(), getUser(), this.getPlayer(), retainedDuplicate);
        } catch (CodecException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ClientPacketType getPacketType() {
        return (ClientPacketType) super.getPacketType();
    }
}
