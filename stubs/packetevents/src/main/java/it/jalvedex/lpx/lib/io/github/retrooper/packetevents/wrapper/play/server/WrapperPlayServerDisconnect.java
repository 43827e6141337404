// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.server;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

/**
 * The server closes the connection with a reason shown to the player.
 */
public class WrapperPlayServerDisconnect extends PacketWrapper<WrapperPlayServerDisconnect> {

    private Component reason;

    public WrapperPlayServerDisconnect(Component reason) {
        super(PacketType.Play.Server.DISCONNECT);
        this.reason = reason;
    }

    @Override
    public void read() {
        reason = readComponent();
    }

    @Override
    public void write() {
        writeComponent(reason);
    }
}
