// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

import java.util.ArrayList;
import java.util.List;

/** A packet about to be sent to a client. */
public class PacketSendEvent extends ProtocolPacketEvent {

    private final List<Runnable> tasksAfterSend = new ArrayList<>();

    /** A packet read from a channel; see {@link ProtocolPacketEvent#ProtocolPacketEvent(boolean, Object, User, Object, Object, boolean)}. */
    public PacketSendEvent(Object channel, User user, Object player, Object byteBuf, boolean autoProtocolTranslation) {
        super(false, channel, user, player, byteBuf, autoProtocolTranslation);
    }

    /** A copy of an event whose packet id and type are already known. */
    protected PacketSendEvent(int packetId, PacketTypeCommon packetType, ServerVersion serverVersion, Object channel,
                              User user, Object player, Object byteBuf) {
        super(packetId, packetType, serverVersion, channel, user, player, byteBuf);
    }

    /** Tasks to run once the packet has been written; whoever sends the packet runs them. */
    public List<Runnable> getTasksAfterSend() {
        return tasksAfterSend;
    }

    @Override
    public void call(PacketListenerCommon listener) {
        listener.onPacketSend(this);
    }
}
