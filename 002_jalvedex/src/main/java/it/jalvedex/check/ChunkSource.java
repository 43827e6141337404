// The first parameter of the chunk readers (the packet library passes the dimension there); no reader uses it.
package it.jalvedex.check;

public interface ChunkSource {
}
