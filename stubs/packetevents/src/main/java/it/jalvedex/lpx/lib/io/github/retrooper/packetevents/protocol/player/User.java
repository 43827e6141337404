// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.ConnectionState;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;

/** One client connection: its netty channel, game profile, client version and protocol state. */
public class User {

    private final Object channel;
    private final UserProfile profile;
    private volatile ClientVersion clientVersion;
    private volatile ConnectionState decoderState = ConnectionState.HANDSHAKING;
    private volatile ConnectionState encoderState = ConnectionState.HANDSHAKING;

    /**
     * @param channel       the connection's netty channel (io.netty.channel.Channel), may be null
     * @param profile       the game profile
     * @param clientVersion the client's version
     */
    public User(Object channel, UserProfile profile, ClientVersion clientVersion) {
        this.channel = channel;
        this.profile = profile;
        this.clientVersion = clientVersion;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public UUID getUUID() {
        return profile == null ? null : profile.getUUID();
    }

    public String getName() {
        return profile == null ? null : profile.getName();
    }

    /** The netty channel, as Object (callers cast to io.netty.channel.Channel). */
    public Object getChannel() {
        return channel;
    }

    /** The client's address, or null when the channel is not a connected socket. */
    public InetSocketAddress getAddress() {
        if (!(channel instanceof Channel)) {
            return null;
        }
        SocketAddress address = ((Channel) channel).remoteAddress();
        return address instanceof InetSocketAddress ? (InetSocketAddress) address : null;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(ClientVersion clientVersion) {
        this.clientVersion = clientVersion;
    }

    /** The state incoming packets are read in. */
    public ConnectionState getDecoderState() {
        return decoderState;
    }

    /** The state outgoing packets are written in. */
    public ConnectionState getEncoderState() {
        return encoderState;
    }

    /** Moves both directions to the given state. */
    public void setConnectionState(ConnectionState state) {
        this.decoderState = state;
        this.encoderState = state;
    }

    /**
     * Encodes the packet (id, then the wrapper's fields) and writes it to the channel. Does nothing when
     * the connection has no netty channel or the packet's id is not known for its version.
     */
    public void sendPacket(PacketWrapper<?> wrapper) {
        if (!(channel instanceof Channel)) {
            return;
        }
        int packetId = wrapper.getPacketTypeData().getNativePacketId();
        if (packetId < 0) {
            return;
        }
        ByteBuf buf = ((Channel) channel).alloc().buffer();
        int value = packetId;
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        wrapper.setBuffer(buf);
        wrapper.write();
        ((Channel) channel).writeAndFlush(buf);
    }

    /** Closes the channel (when there is one). */
    public void closeConnection() {
        if (channel instanceof Channel) {
            ((Channel) channel).close();
        }
    }
}
