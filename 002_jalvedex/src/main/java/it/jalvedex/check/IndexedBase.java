// adventure-nbt's AbstractBinaryTag (package-private upstream, not served): the base AbstractIndexed extends.
package it.jalvedex.check;

abstract class IndexedBase {
}
