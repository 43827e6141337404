// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.ProtocolPacketEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;

/**
 * Told to the listeners when a packet wrapper has read an item stack from a packet. A listener may
 * replace the stack; the wrapper keeps the one set last.
 */
public class ItemStackDecodeEvent extends PacketEvent {

    private final ProtocolPacketEvent event;
    private ItemStack itemStack;

    /**
     * @param event     the packet event the stack was read from, or null when read outside one
     * @param itemStack the stack
     */
    public ItemStackDecodeEvent(ProtocolPacketEvent event, ItemStack itemStack) {
        this.event = event;
        this.itemStack = itemStack;
    }

    public ProtocolPacketEvent getEvent() {
        return event;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }
}
