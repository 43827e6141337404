// The packet library's block entity of a chunk (TileEntity), as ChunkData holds it: ChunkData only keeps the array.
package it.jalvedex.check;

public class TileEntity {
}
