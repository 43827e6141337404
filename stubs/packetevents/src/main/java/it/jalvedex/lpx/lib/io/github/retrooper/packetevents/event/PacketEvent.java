// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event;

/**
 * Base of every event the event manager dispatches. An event that does not override
 * {@link #call(PacketListenerCommon)} reaches listeners through onPacketEventExternal.
 */
public abstract class PacketEvent {

    protected PacketEvent() {
    }

    /** Hands this event to one listener. */
    public void call(PacketListenerCommon listener) {
        listener.onPacketEventExternal(this);
    }
}
