// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event;

/** An event that hands itself to a listener's external-event callback. */
public interface CallableEvent {

    void callPacketEventExternal(PacketListenerCommon listener);
}
