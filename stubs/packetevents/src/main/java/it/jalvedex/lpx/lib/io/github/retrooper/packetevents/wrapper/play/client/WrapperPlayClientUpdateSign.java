// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3i;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A player finishes editing a sign: its position, from 1.20 on which side, and the four lines
 * (JSON text on 1.8, plain text otherwise).
 */
public class WrapperPlayClientUpdateSign extends PacketWrapper<WrapperPlayClientUpdateSign> {

    private static final int LEGACY_LINE_LENGTH = 15;
    private static final int LINE_LENGTH = 384;

    private Vector3i blockPosition;
    private boolean frontText = true;
    private String[] textLines;

    public WrapperPlayClientUpdateSign(PacketReceiveEvent event) {
        super(event);
    }

    private int lineLength() {
        if (serverVersion.isOlderThan(ServerVersion.V_1_8)) {
            return LEGACY_LINE_LENGTH;
        }
        return serverVersion.isOlderThan(ServerVersion.V_1_9) ? MAX_STRING_LENGTH : LINE_LENGTH;
    }

    @Override
    public void read() {
        if (serverVersion.isOlderThan(ServerVersion.V_1_8)) {
            blockPosition = new Vector3i(readInt(), readShort(), readInt());
        } else {
            blockPosition = readBlockPosition();
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_20)) {
            frontText = readBoolean();
        }
        textLines = new String[4];
        for (int i = 0; i < textLines.length; i++) {
            textLines[i] = readString(lineLength());
        }
    }

    @Override
    public void write() {
        if (serverVersion.isOlderThan(ServerVersion.V_1_8)) {
            writeInt(blockPosition.x);
            writeShort(blockPosition.y);
            writeInt(blockPosition.z);
        } else {
            writeBlockPosition(blockPosition);
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_20)) {
            writeBoolean(frontText);
        }
        for (String line : textLines) {
            writeString(line, lineLength());
        }
    }

    public String[] getTextLines() {
        return textLines;
    }
}
