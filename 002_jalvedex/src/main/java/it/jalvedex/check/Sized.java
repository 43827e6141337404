// adventure-nbt's ArrayBinaryTag (not served): only the type() that LongArrayTag2 overrides.
package it.jalvedex.check;

import org.jetbrains.annotations.NotNull;

interface Sized extends Tag2 {
    @NotNull Bootstrap<? extends Sized> type();
}
