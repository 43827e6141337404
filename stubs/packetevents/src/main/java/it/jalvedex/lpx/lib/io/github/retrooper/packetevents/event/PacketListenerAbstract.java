// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event;

/** Base class of the plugin's packet listeners. */
public abstract class PacketListenerAbstract extends PacketListenerCommon {

    protected PacketListenerAbstract() {
    }
}
