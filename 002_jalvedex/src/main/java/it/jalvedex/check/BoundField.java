// Copy of gson's ReflectiveTypeAdapterFactory.BoundField (package-private in gson): only what ReflectiveTypeAdapter uses.
package it.jalvedex.check;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

abstract class BoundField {
    final String name;
    final boolean deserialized;

    BoundField(String name, boolean deserialized) {
        this.name = name;
        this.deserialized = deserialized;
    }

    abstract boolean writeField(Object value) throws IOException, IllegalAccessException;

    abstract void write(JsonWriter writer, Object value) throws IOException, IllegalAccessException;

    abstract void read(JsonReader reader, Object value) throws IOException, IllegalAccessException;
}
