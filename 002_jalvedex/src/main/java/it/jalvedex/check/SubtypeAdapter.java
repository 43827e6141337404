// The adapter that SubtypeAdapterFactory creates: writes and reads through the factory's adapter, and accepts only
// instances of the requested type.
package it.jalvedex.check;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class SubtypeAdapter<T> extends TypeAdapter<T> {
    private final SubtypeAdapterFactory factory;
    private final Class<?> requestedType;

    SubtypeAdapter(SubtypeAdapterFactory factory, Class<?> requestedType) {
        this.factory = factory;
        this.requestedType = requestedType;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(JsonWriter out, T value) throws IOException {
        factory.typeAdapter.write(out, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T read(JsonReader in) throws IOException {
        Object result = factory.typeAdapter.read(in);
        if (result != null && !requestedType.isInstance(result)) {
            throw new JsonSyntaxException("Expected a " + requestedType.getName() + " but was " + result.getClass().getName());
        }
        return (T) result;
    }
}
