package it.jalvedex.check;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

/**
 * Returns an EnumAdapter for the requested raw type, or null. Enum.class itself always gets null.
 * When StringTable.getStrings() is non-null, types outside Enum also get null.
 */
final class EnumTypeAdapterFactory implements Factory2 {
    private static final long seed;

    @Override
    public <T> TypeAdapter<T> create(final Gson context, final TypeToken<T> token) {
        final long mixedKey = EnumTypeAdapterFactory.seed ^ 0x209b5ec64fb5L;
        final String[] strings = StringTable.getStrings();
        Class<? super T> rawType = token.getRawType();
        if (strings != null && !Enum.class.isAssignableFrom(rawType)) {
            return null;
        }
        if (rawType == Enum.class) {
            return null;
        }
        // Here rawType is an Enum subclass, and isEnum() is false for the anonymous class of a
        // constant that has its own body, so its superclass is the declared enum.
        if (strings != null && !rawType.isEnum()) {
            rawType = (Class) rawType.getSuperclass();
        }
        return new EnumAdapter(rawType);
    }

    private static JsonSyntaxException passThrough(final JsonSyntaxException exception) {
        return exception;
    }

    static {
        seed = 99408420272354L;
    }
}
