package it.jalvedex.check;

import java.util.BitSet;

public class ArrayReader implements ChunkReader {

    @Override
    public BlockAccess[] read(ChunkSource source, BitSet sections, BitSet extendedData, boolean trustEdges, boolean fullChunk, boolean hasSkyLight, int sectionCount, byte[] biomeArray, ChunkContext context) {
        int state = RandomSource.getState();
        BlockAccess[] sectionArray = new BlockAccess[sectionCount];
        int barefoot = state;
        for (int i = 0; i < sectionArray.length; i++) {
            if (sections.get(i)) sectionArray[i] = new BitNode(context, false, false);
            if (barefoot != 0) break;
        }
        return sectionArray;
    }

    private static final long key = 16234303313348L;
}
