// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk;

/**
 * One 16x16x16 section of a chunk.
 */
public interface BaseChunk {

    int getBlockId(int x, int y, int z);

    void set(int x, int y, int z, int type);

    boolean isEmpty();
}
