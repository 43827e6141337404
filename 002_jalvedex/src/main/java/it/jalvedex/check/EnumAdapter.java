/*
 * Gson type adapter that maps enum constants to JSON strings and back. The constructor walks the
 * constants in declaration order and fills two lookup maps, using a constant's SerializedName
 * value when it has one and its Java name otherwise. read and write then only look names up in
 * those maps. Both constructor and methods check StringTable.getEntries() first, and a null table
 * changes what they do.
 */
package it.jalvedex.check;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class EnumAdapter<T extends Enum<T>> extends TypeAdapter<T> {

    /**
     * Holds primary and alternate names, so several JSON strings can resolve to the same constant.
     */
    private final Map<String, T> nameToConstant = new HashMap<>();
    /**
     * Holds one primary name per constant, so alternates are accepted on read but never written.
     */
    private final Map<T, String> constantToName = new HashMap<>();

    public EnumAdapter(Class<T> classOfT) {
        String[] entries = StringTable.getEntries();
        try {
            Enum[] constants = classOfT.getEnumConstants();
            int length = constants.length;
            int index = 0;
            while (true) {
                if (index >= length) return;
                T constant = (T) constants[index];
                String name = constant.name();
                // The field is found through NameResolver.resolve rather than by the constant's
                // name itself; a missing field becomes the AssertionError below.
                SerializedName annotation = classOfT.getField(NameResolver.resolve(classOfT, name)).getAnnotation(SerializedName.class);
                // Without a string table no constants are registered
                if (entries == null) return;
                if (annotation != null) {
                    name = annotation.value();
                    // Alternates go in before the primary name, so a primary name that equals
                    // another constant's alternate overwrites that alternate's entry.
                    for (String alternate : annotation.alternate()) nameToConstant.put(alternate, constant);
                }
                nameToConstant.put(name, constant);
                constantToName.put(constant, name);
                ++index;
            }
        } catch (NoSuchFieldException constantError) {
            throw new AssertionError(constantError);
        }
    }

    @Override
    public T read(JsonReader in) throws IOException {
        String[] entries = StringTable.getEntries();
        T result;
        JsonToken token = in.peek();
        if (entries == null) return (T) token;
        if (token == JsonToken.NULL) {
            in.nextNull();
            result = null;
        }
        else {
            // A string that matches no registered name reads as null rather than failing, e.g.
            // "OTHER" with no such constant gives null.
            result = nameToConstant.get(in.nextString());
        }
        return result;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        String[] entries = StringTable.getEntries();
        Object name = value;
        if (entries != null) {
            // A null constant is written as JSON null, matching read, which turns a NULL token
            // back into null.
            if (value == null) {
                out.value((String) null);
                return;
            }
            name = constantToName.get(value);
        }
        out.value((String) name);
    }

    private static final long key = 63839660788771L;
}
