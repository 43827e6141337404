// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A player selects an item inside a bundle (1.21.2 and newer): the slot and the item's index.
 */
public class WrapperPlayClientSelectBundleItem extends PacketWrapper<WrapperPlayClientSelectBundleItem> {

    private int slotId;
    private int selectedItemIndex;

    public WrapperPlayClientSelectBundleItem(PacketReceiveEvent event) {
        super(event);
    }

    @Override
    public void read() {
        slotId = readVarInt();
        selectedItemIndex = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(slotId);
        writeVarInt(selectedItemIndex);
    }
}
