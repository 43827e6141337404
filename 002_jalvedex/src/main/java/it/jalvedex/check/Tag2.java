// adventure-nbt's BinaryTag (not served), as CompoundTagBuilder names it; ObjectWriter and TypedBuilder bound
// their tag type by it too.
package it.jalvedex.check;

interface Tag2 {
}
