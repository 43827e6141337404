// The packet library's 1.7 chunk section (Chunk_v1_7), as ChunkCodec builds and reads it: 4096 block bytes, then
// nibble arrays for metadata, block light, sky light (when the world has it) and the extended block bits.
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk.NibbleArray3d;

public class ChunkSection implements BaseChunk {

    private static final int BLOCKS = 4096;

    private final BlockArray blocks;
    private final NibbleArray3d metadata;
    private final NibbleArray3d blockLight;
    private final NibbleArray3d skyLight;
    private final NibbleArray3d extendedBlocks;

    public ChunkSection(boolean skyLight, boolean extended) {
        this.blocks = new BlockArray(BLOCKS);
        this.metadata = new NibbleArray3d(BLOCKS);
        this.blockLight = new NibbleArray3d(BLOCKS);
        this.skyLight = skyLight ? new NibbleArray3d(BLOCKS) : null;
        this.extendedBlocks = extended ? new NibbleArray3d(BLOCKS) : null;
    }

    public BlockArray getBlocks() {
        return blocks;
    }

    public NibbleArray3d getMetadata() {
        return metadata;
    }

    public NibbleArray3d getBlockLight() {
        return blockLight;
    }

    public NibbleArray3d getSkyLight() {
        return skyLight;
    }

    public NibbleArray3d getExtendedBlocks() {
        return extendedBlocks;
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        int extended = extendedBlocks != null ? extendedBlocks.get(x, y, z) << 8 : 0;
        return extended | blocks.get(x, y, z);
    }

    @Override
    public void set(int x, int y, int z, int type) {
        blocks.set(x, y, z, type & 0xFF);
        if (extendedBlocks != null) {
            extendedBlocks.set(x, y, z, type >> 8 & 0xF);
        }
    }

    @Override
    public boolean isEmpty() {
        for (byte block : blocks.getData()) {
            if (block != 0) {
                return false;
            }
        }
        return true;
    }
}
