// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.ProtocolPacketEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;

/**
 * Told to the listeners when a packet wrapper has read an NBT tree from a packet.
 */
public class NBTDecodeEvent extends PacketEvent {

    private final ProtocolPacketEvent event;
    private final NBT nbt;

    /**
     * @param event the packet event the tree was read from, or null when read outside one
     * @param nbt   the tree
     */
    public NBTDecodeEvent(ProtocolPacketEvent event, NBT nbt) {
        this.event = event;
        this.nbt = nbt;
    }

    public ProtocolPacketEvent getEvent() {
        return event;
    }

    public NBT getNbt() {
        return nbt;
    }
}
