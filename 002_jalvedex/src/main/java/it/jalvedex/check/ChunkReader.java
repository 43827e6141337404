// The packet library's chunk reader (ChunkReader), as ChunkCodec and ArrayReader implement it: reads the sections of
// one chunk column.
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.stream.NetStreamInput;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;

import java.util.BitSet;

public interface ChunkReader {

    BaseChunk[] read(ChunkSource source, BitSet sections, BitSet extendedSections, boolean skyLight, boolean fullChunk,
                     boolean dimension, int sectionCount, byte[] data, NetStreamInput input);
}
