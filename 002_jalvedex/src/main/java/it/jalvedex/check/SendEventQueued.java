package it.jalvedex.check;

public class SendEventQueued extends PacketBuffer {
    public SendEventQueued(Object channel, ClientSession connection, Object byteBuf, Object encoder, boolean sent) throws CodecException {
        super(channel, connection, byteBuf, encoder, sent);
    }

    protected SendEventQueued(int id, PacketType packetType, ProtocolVersion serverVersion, Object channel, ClientSession connection, Object player, Object byteBuf) throws CodecException {
        super(id, packetType, serverVersion, channel, connection, player, byteBuf);
    }

    @Override
    public SendEventQueued clone() {
        try {
            Object retainedDuplicate = BufferUtil.retainedDuplicate(this.getByteBuf());
            return new SendEventQueued(getPacketId(), this.getPacketType(), this.getServerVersion(), this.getChannel(), getUser(), this.getPlayer(), retainedDuplicate);
        } catch (CodecException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public PacketType3 getPacketType() {
        return (PacketType3) super.getPacketType();
    }
}
