// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype;

/** Common view of every packet type constant. */
public interface PacketTypeCommon {

    String getName();
}
