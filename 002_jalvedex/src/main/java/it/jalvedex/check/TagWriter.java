/*
 * Declares how a TagEntry is serialised to a Path, an OutputStream or a DataOutput, in three
 * forms: with its name, without its name (content only), or under the key of a Map entry. Each
 * Path or OutputStream form has a default overload that passes WriteOption.DEFAULT to the
 * option-taking method, so implementors supply only the abstract methods.
 */
package it.jalvedex.check;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface TagWriter {

    default void write(@NotNull TagEntry tag, @NotNull Path path) throws IOException {
        this.write(tag, path, WriteOption.DEFAULT);
    }

    /**
     * Implementors supply this one; the two-argument Path form above always reaches it with
     * WriteOption.DEFAULT.
     */
    void write(@NotNull TagEntry tag, @NotNull Path path, @NotNull WriteOption options) throws IOException;

    default void write(@NotNull TagEntry tag, @NotNull OutputStream os) throws IOException {
        this.write(tag, os, WriteOption.DEFAULT);
    }

    void write(@NotNull TagEntry tag, @NotNull OutputStream os, @NotNull WriteOption writeOption) throws IOException;

    /**
     * Unlike the Path and OutputStream forms, the DataOutput form takes no WriteOption and has no
     * defaulting overload.
     */
    void write(@NotNull TagEntry tag, @NotNull DataOutput out) throws IOException;

    // write the tag without writing the name, meaning that only the content will be saved

    default void writeNameless(@NotNull TagEntry tag, @NotNull Path path) throws IOException {
        this.writeNameless(tag, path, WriteOption.DEFAULT);
    }

    void writeNameless(@NotNull TagEntry tag, @NotNull Path path, @NotNull WriteOption options) throws IOException;

    default void writeNameless(@NotNull TagEntry tag, @NotNull OutputStream os) throws IOException {
        this.writeNameless(tag, os, WriteOption.DEFAULT);
    }

    void writeNameless(@NotNull TagEntry tag, @NotNull OutputStream os, @NotNull WriteOption writeOption) throws IOException;

    /**
     * Content-only counterpart of the DataOutput write, again with no WriteOption parameter.
     */
    void writeNameless(@NotNull TagEntry tag, @NotNull DataOutput out) throws IOException;

    /**
     * The Map entry pairs a String with the TagEntry, so callers can supply the name separately
     * from the tag value.
     */
    default void writeNamed(Map.@NotNull Entry<String, TagEntry> entry, @NotNull Path path) throws IOException {
        this.writeNamed(entry, path, WriteOption.DEFAULT);
    }

    void writeNamed(Map.@NotNull Entry<String, TagEntry> entry, @NotNull Path path, @NotNull WriteOption options) throws IOException;

    default void writeNamed(Map.@NotNull Entry<String, TagEntry> entry, @NotNull OutputStream os) throws IOException {
        this.writeNamed(entry, os, WriteOption.DEFAULT);
    }

    void writeNamed(Map.@NotNull Entry<String, TagEntry> entry, @NotNull OutputStream os, @NotNull WriteOption writeOption) throws IOException;

    void writeNamed(Map.@NotNull Entry<String, TagEntry> entry, @NotNull DataOutput out) throws IOException;

}
