// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.handshaking.client;

import io.netty.buffer.ByteBuf;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.ConnectionState;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * The handshake a client opens its connection with: protocol version, server address and port, and the
 * state it asks for (1 status, 2 login, 3 login after a transfer).
 */
public class WrapperHandshakingClientHandshake extends PacketWrapper<WrapperHandshakingClientHandshake> {

    private int protocolVersion;
    private String serverAddress;
    private int serverPort;
    private ConnectionState nextConnectionState;

    public WrapperHandshakingClientHandshake(PacketReceiveEvent event) {
        super(event);
    }

    @Override
    public void read() {
        protocolVersion = readVarInt();
        serverAddress = readString(255);
        serverPort = ((ByteBuf) getBuffer()).readUnsignedShort();
        int nextState = readVarInt();
        switch (nextState) {
            case 1:
                nextConnectionState = ConnectionState.STATUS;
                break;
            case 2:
            case 3:
                nextConnectionState = ConnectionState.LOGIN;
                break;
            default:
                throw new IllegalStateException("Unknown next state " + nextState + " in a handshake");
        }
        clientVersion = ClientVersion.getById(protocolVersion);
    }

    /** The client's release, from the protocol version it sent; UNKNOWN when no release matches. */
    @Override
    public ClientVersion getClientVersion() {
        return clientVersion;
    }

    public ConnectionState getNextConnectionState() {
        return nextConnectionState;
    }
}
