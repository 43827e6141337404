// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEventsAPI;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.ConnectionState;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/** An event about one packet of one connection. */
public abstract class ProtocolPacketEvent extends PacketEvent {

    private final Object channel;
    private final User user;
    private final Object player;
    private final PacketTypeCommon packetType;
    private final int packetId;
    private final Object byteBuf;
    private final ServerVersion serverVersion;
    private boolean cancelled;
    private boolean reEncode;
    private PacketWrapper<?> lastUsedWrapper;

    /**
     * @param user       the connection
     * @param player     the platform player (org.bukkit.entity.Player), null before login
     * @param packetType the packet's type
     * @param byteBuf    the packet's netty ByteBuf, read from the packet id: the id is read here and the
     *                   reader index is left at the packet body (null: no body, packet id -1)
     */
    protected ProtocolPacketEvent(User user, Object player, PacketTypeCommon packetType, Object byteBuf) {
        this.channel = user == null ? null : user.getChannel();
        this.user = user;
        this.player = player;
        this.packetType = packetType;
        this.byteBuf = byteBuf;
        this.packetId = byteBuf == null ? -1 : readVarInt((ByteBuf) byteBuf);
        PacketEventsAPI api = PacketEvents.getAPI();
        this.serverVersion = api != null ? api.getServerManager().getVersion() : ServerVersion.getLatest();
        this.reEncode = api != null && api.getSettings().isReEncodeByDefault();
    }

    /**
     * A packet read from a channel: the packet id is read from the buffer (the reader index is left at
     * the body) and the type is looked up by id in the connection's state for this direction.
     *
     * @param serverbound             true for a packet from the client (read in the decoder state),
     *                                false for one to the client (written in the encoder state)
     * @param autoProtocolTranslation true when a translation layer has already turned the ids into the
     *                                server's version, so they are looked up there instead of in the
     *                                client's version
     */
    protected ProtocolPacketEvent(boolean serverbound, Object channel, User user, Object player, Object byteBuf,
                                  boolean autoProtocolTranslation) {
        this.channel = channel;
        this.user = user;
        this.player = player;
        this.byteBuf = byteBuf;
        this.packetId = byteBuf == null ? -1 : readVarInt((ByteBuf) byteBuf);
        PacketEventsAPI api = PacketEvents.getAPI();
        this.serverVersion = api != null ? api.getServerManager().getVersion() : ServerVersion.getLatest();
        this.reEncode = api != null && api.getSettings().isReEncodeByDefault();
        ClientVersion version = autoProtocolTranslation || user == null || user.getClientVersion() == null
                ? serverVersion.toClientVersion() : user.getClientVersion();
        ConnectionState state = user == null ? null
                : serverbound ? user.getDecoderState() : user.getEncoderState();
        this.packetType = PacketType.getById(serverbound, state, version, packetId);
    }

    /** A copy of an event whose packet id and type are already known; the buffer is taken as it is. */
    protected ProtocolPacketEvent(int packetId, PacketTypeCommon packetType, ServerVersion serverVersion,
                                  Object channel, User user, Object player, Object byteBuf) {
        this.channel = channel;
        this.user = user;
        this.player = player;
        this.packetType = packetType;
        this.packetId = packetId;
        this.byteBuf = byteBuf;
        this.serverVersion = serverVersion;
        PacketEventsAPI api = PacketEvents.getAPI();
        this.reEncode = api != null && api.getSettings().isReEncodeByDefault();
    }

    private static int readVarInt(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    public User getUser() {
        return user;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() {
        return (T) player;
    }

    /** The connection's netty channel. */
    public Object getChannel() {
        return channel;
    }

    /** The client's address, or null when the channel is not a connected socket. */
    public InetSocketAddress getSocketAddress() {
        if (!(channel instanceof Channel)) {
            return null;
        }
        SocketAddress address = ((Channel) channel).remoteAddress();
        return address instanceof InetSocketAddress ? (InetSocketAddress) address : null;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public int getPacketId() {
        return packetId;
    }

    /** The packet's netty ByteBuf. */
    public Object getByteBuf() {
        return byteBuf;
    }

    public ServerVersion getServerVersion() {
        return serverVersion;
    }

    /** The client's version, or the server's when the client's is not known. */
    public ClientVersion getClientVersion() {
        if (user != null && user.getClientVersion() != null) {
            return user.getClientVersion();
        }
        return serverVersion.toClientVersion();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void markForReEncode(boolean reEncode) {
        this.reEncode = reEncode;
    }

    /** Whether a listener changed the packet so it must be written again. */
    public boolean needsReEncode() {
        return reEncode;
    }

    /** The wrapper that read this packet last, or null; a packet marked for re-encoding is written from it. */
    public PacketWrapper<?> getLastUsedWrapper() {
        return lastUsedWrapper;
    }

    public void setLastUsedWrapper(PacketWrapper<?> wrapper) {
        this.lastUsedWrapper = wrapper;
    }
}
