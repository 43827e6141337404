// adventure-nbt's NumberBinaryTag (not served), as DoubleTag2 names it: only the type() that DoubleTag2 overrides.
package it.jalvedex.check;

import org.jetbrains.annotations.NotNull;

interface BinaryTag extends Tag2 {
    @NotNull Bootstrap<? extends BinaryTag> type();
}
