// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A creative-mode player puts an item stack in a slot.
 */
public class WrapperPlayClientCreativeInventoryAction extends PacketWrapper<WrapperPlayClientCreativeInventoryAction> {

    private int slot;
    private ItemStack itemStack;

    public WrapperPlayClientCreativeInventoryAction(PacketReceiveEvent event) {
        super(event);
    }

    @Override
    public void read() {
        slot = readShort();
        itemStack = readItemStack();
    }

    @Override
    public void write() {
        writeShort(slot);
        writeItemStack(itemStack);
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
