/*
 * Converts JSON objects to and from instances of T through Gson's TypeAdapter contract. read
 * creates an instance through the ObjectConstructor and fills it name by name from the boundFields
 * map, and write emits each BoundField that agrees to be written. Both methods first fetch
 * FlowFlags.flags(), and null values, unknown names and the surrounding braces are handled in full
 * only when that result is non-null.
 */
package it.jalvedex.check;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

public final class ReflectiveTypeAdapter<T> extends TypeAdapter<T> {
    private final ObjectConstructor<T> instanceCreator;
    private final Map<String, BoundField> boundFields;
    private static final long key = 56901115633207L;

    ReflectiveTypeAdapter(final ObjectConstructor<T> instanceCreator, final Map<String, BoundField> boundFields) {
        this.instanceCreator = instanceCreator;
        this.boundFields = boundFields;
    }

    @Override
    public T read(final JsonReader in) throws IOException {
        final String[] flags = FlowFlags.flags();
        final Object token = in.peek();
        final T instance;
        if (flags == null) {
            // without flags the peeked token stands in for the instance
            instance = (T) token;
        } else {
            if (token == JsonToken.NULL) {
                // A JSON null is consumed so the reader moves past it, and null is returned
                // without building an instance.
                in.nextNull();
                return null;
            }
            instance = this.instanceCreator.construct();
        }
        try {
            in.beginObject();
            while (in.hasNext()) {
                final BoundField field = this.boundFields.get(in.nextName());
                // A name with no bound field, or whose field is not marked for reading, has its
                // value skipped, so the stream stays lined up with the next name.
                if (flags != null && (field == null || !field.deserialized)) {
                    in.skipValue();
                    continue;
                }
                field.read(in, instance);
                if (flags == null) {
                    break;
                }
            }
        }
        catch (IllegalStateException e) {
            // A structural mismatch, such as a token that is not an object, reaches the caller as
            // Gson's syntax error rather than as a bare state error.
            throw new JsonSyntaxException(e);
        }
        catch (IllegalAccessException e) {
            throw new AssertionError((Object)e);
        }
        // Consumes the closing brace, so the caller's reader sits just after this object.
        in.endObject();
        return instance;
    }

    @Override
    public void write(final JsonWriter out, final T value) throws IOException {
        final String[] flags = FlowFlags.flags();
        if (flags != null) {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
        }
        try {
            for (final BoundField field : this.boundFields.values()) {
                if (flags == null) {
                    return;
                }
                // writeField decides for each value whether the field appears; an excluded field
                // writes neither a name nor a value.
                if (field.writeField(value)) {
                    out.name(field.name);
                    field.write(out, value);
                }
            }
        }
        catch (IllegalAccessException e) {
            throw new AssertionError((Object)e);
        }
        out.endObject();
    }
}
