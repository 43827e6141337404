/*
 * Writes a non-null object of a Tag2 subtype to a non-null DataOutput, propagating any
 * IOException.
 */
package it.jalvedex.check;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

interface ObjectWriter<T extends Tag2> {
    void write(@NotNull final T object, @NotNull final DataOutput output) throws IOException;
}
