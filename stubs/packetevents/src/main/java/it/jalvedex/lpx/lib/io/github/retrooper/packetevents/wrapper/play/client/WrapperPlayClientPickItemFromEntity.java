// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A player picks the item of an entity (1.21.4 and newer), with or without its data.
 */
public class WrapperPlayClientPickItemFromEntity extends PacketWrapper<WrapperPlayClientPickItemFromEntity> {

    private int entityId;
    private boolean includeData;

    public WrapperPlayClientPickItemFromEntity(PacketReceiveEvent event) {
        super(event);
    }

    @Override
    public void read() {
        entityId = readVarInt();
        includeData = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeBoolean(includeData);
    }

    public void setIncludeData(boolean includeData) {
        this.includeData = includeData;
    }
}
