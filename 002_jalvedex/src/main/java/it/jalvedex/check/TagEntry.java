// adventure-nbt's CompoundBinaryTag (not served), as CompoundTagBuilder names it.
package it.jalvedex.check;

interface TagEntry extends Tag2 {
}
