// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A custom payload from the client: a channel name and the raw data. Before 1.8 the data has a
 * short length in front; from 1.8 on it runs to the end of the packet.
 */
public class WrapperPlayClientPluginMessage extends PacketWrapper<WrapperPlayClientPluginMessage> {

    private static final int LEGACY_CHANNEL_LENGTH = 20;

    private String channelName;
    private byte[] data;

    public WrapperPlayClientPluginMessage(PacketReceiveEvent event) {
        super(event);
    }

    @Override
    public void read() {
        channelName = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13)
                ? readString() : readString(LEGACY_CHANNEL_LENGTH);
        if (serverVersion.isOlderThan(ServerVersion.V_1_8)) {
            data = readBytes(readShort());
        } else {
            data = readRemainingBytes();
        }
    }

    @Override
    public void write() {
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13)) {
            writeString(channelName);
        } else {
            writeString(channelName, LEGACY_CHANNEL_LENGTH);
        }
        if (serverVersion.isOlderThan(ServerVersion.V_1_8)) {
            writeShort(data.length);
        }
        writeBytes(data);
    }

    public String getChannelName() {
        return channelName;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
