// The packet library's NBT serializer base (NBTSerializer) in the NBT copy over Tag: the tag types by id, with
// the readers and writers TagCodecs registers, which count what they read on a ByteBudget; only what TagCodecs calls.
package it.jalvedex.check;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TypeRegistry<IN, OUT> {

    private final IdReader<IN> idReader;
    private final IdWriter<OUT> idWriter;
    private final NameReader<IN> nameReader;
    private final NameWriter<OUT> nameWriter;
    private final Map<Integer, NBTType<?>> typesById = new HashMap<>();
    private final Map<NBTType<?>, Integer> idsByType = new HashMap<>();
    private final Map<NBTType<?>, TagReader<IN, ?>> readers = new HashMap<>();
    private final Map<NBTType<?>, TagWriter<OUT, ?>> writers = new HashMap<>();

    public TypeRegistry(IdReader<IN> idReader, IdWriter<OUT> idWriter, NameReader<IN> nameReader, NameWriter<OUT> nameWriter) {
        this.idReader = idReader;
        this.idWriter = idWriter;
        this.nameReader = nameReader;
        this.nameWriter = nameWriter;
    }

    protected <T extends Tag> void registerType(NBTType<T> type, int id, TagReader<IN, T> reader, TagWriter<OUT, T> writer) {
        typesById.put(id, type);
        idsByType.put(type, id);
        readers.put(type, reader);
        writers.put(type, writer);
    }

    public NBTType<?> readTagType(ByteBudget limiter, IN from) throws IOException {
        int id = idReader.read(limiter, from);
        NBTType<?> type = typesById.get(id);
        if (type == null) {
            throw new IOException("Unknown NBT type id " + id);
        }
        return type;
    }

    public void writeTagType(OUT to, NBTType<?> type) throws IOException {
        Integer id = idsByType.get(type);
        if (id == null) {
            throw new IOException("Unknown NBT type " + type);
        }
        idWriter.write(to, id);
    }

    public String readTagName(ByteBudget limiter, IN from) throws IOException {
        return nameReader.read(limiter, from);
    }

    public void writeTagName(OUT to, String name) throws IOException {
        nameWriter.write(to, name);
    }

    @SuppressWarnings("unchecked")
    public <T extends Tag> T readTag(ByteBudget limiter, IN from, NBTType<T> type) throws IOException {
        TagReader<IN, ?> reader = readers.get(type);
        if (reader == null) {
            throw new IOException("No reader for NBT type " + type);
        }
        return (T) reader.read(limiter, from);
    }

    @SuppressWarnings("unchecked")
    public void writeTag(OUT to, Tag tag) throws IOException {
        TagWriter<OUT, Tag> writer = (TagWriter<OUT, Tag>) writers.get(tag.getType());
        if (writer == null) {
            throw new IOException("No writer for NBT type " + tag.getType());
        }
        writer.write(to, tag);
    }

    public interface IdReader<IN> {
        int read(ByteBudget limiter, IN from) throws IOException;
    }

    public interface IdWriter<OUT> {
        void write(OUT to, int id) throws IOException;
    }

    public interface NameReader<IN> {
        String read(ByteBudget limiter, IN from) throws IOException;
    }

    public interface NameWriter<OUT> {
        void write(OUT to, String name) throws IOException;
    }

    public interface TagReader<IN, T extends Tag> {
        T read(ByteBudget limiter, IN from) throws IOException;
    }

    public interface TagWriter<OUT, T extends Tag> {
        void write(OUT to, T tag) throws IOException;
    }
}
