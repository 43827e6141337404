// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

/** A packet sent to a client in the status state. */
public class PacketStatusSendEvent extends PacketSendEvent {

    public PacketStatusSendEvent(Object channel, User user, Object player, Object byteBuf, boolean autoProtocolTranslation) {
        super(channel, user, player, byteBuf, autoProtocolTranslation);
    }
}
