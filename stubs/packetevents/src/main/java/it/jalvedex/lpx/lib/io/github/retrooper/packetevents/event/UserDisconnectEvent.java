// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

/** A connection was closed. */
public class UserDisconnectEvent extends PacketEvent {

    private final User user;

    public UserDisconnectEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    @Override
    public void call(PacketListenerCommon listener) {
        listener.onUserDisconnect(this);
    }
}
