// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.states.type;

/**
 * A kind of block state; the plugin only passes it around (the block an item places).
 */
public class StateType {
}
