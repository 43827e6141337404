package it.jalvedex.check;

public class ChatEvent extends PacketEvent {
    private static String[] cachedStrings;

    static {
        if (getCachedStrings() == null) {
            setCachedStrings(new String[3]);
        }
    }

    public ChatEvent(Object channel, ClientSession connection, Object byteBuf, Object encoder, boolean sent) throws CodecException {
        super(channel, connection, byteBuf, encoder, sent);
    }

    protected ChatEvent(int id, PacketType type, ProtocolVersion serverVersion, Object channel, ClientSession connection, Object player, Object byteBuf) throws CodecException {
        super(id, type, serverVersion, channel, connection, player, byteBuf);
        final String[] cached = getCachedStrings();

        if ((cached == null)) {
            ErrorReporter.setCachedStrings(new String[4]);
        }
    }

    @Override
    public ChatEvent clone() {
        try {
            Object duplicate = BufferUtil.retainedDuplicate(getByteBuf());
            return new ChatEvent(this.getPacketId(), this.getPacketType(), this.getServerVersion(), this.getChannel(), getUser(), this.getPlayer(), duplicate);
        } catch (CodecException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public PacketType2 getPacketType() {
        return (PacketType2) super.getPacketType();
    }

    public static void setCachedStrings(String[] cachedStrings) {
        ChatEvent.cachedStrings = cachedStrings;
    }

    public static String[] getCachedStrings() {
        return cachedStrings;
    }
}
