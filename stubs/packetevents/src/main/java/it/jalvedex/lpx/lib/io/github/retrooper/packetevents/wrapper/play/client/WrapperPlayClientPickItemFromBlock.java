// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3i;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A player picks the item of a block (1.21.4 and newer), with or without its data.
 */
public class WrapperPlayClientPickItemFromBlock extends PacketWrapper<WrapperPlayClientPickItemFromBlock> {

    private Vector3i blockPosition;
    private boolean includeData;

    public WrapperPlayClientPickItemFromBlock(PacketReceiveEvent event) {
        super(event);
    }

    @Override
    public void read() {
        blockPosition = readBlockPosition();
        includeData = readBoolean();
    }

    @Override
    public void write() {
        writeBlockPosition(blockPosition);
        writeBoolean(includeData);
    }

    public void setIncludeData(boolean includeData) {
        this.includeData = includeData;
    }
}
