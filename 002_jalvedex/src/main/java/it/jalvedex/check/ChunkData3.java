// The 1.7 chunk column as bytes, as ChunkCodec.chunksToData builds it: the section masks, whether biomes and sky
// light are in, and the data.
package it.jalvedex.check;

public class ChunkData3 {

    private final int sectionMask;
    private final int extendedSectionMask;
    private final boolean fullChunk;
    private final boolean skyLight;
    private final byte[] data;

    public ChunkData3(int sectionMask, int extendedSectionMask, boolean fullChunk, boolean skyLight, byte[] data) {
        this.sectionMask = sectionMask;
        this.extendedSectionMask = extendedSectionMask;
        this.fullChunk = fullChunk;
        this.skyLight = skyLight;
        this.data = data;
    }
}
