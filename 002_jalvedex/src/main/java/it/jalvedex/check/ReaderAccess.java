// The members of the JsonReader copy that ReaderAdapter calls and served gson's JsonReader keeps package-private
// (peeked, doPeek, locationString), reached by reflection; plus the obfuscator flow array it read from that copy.
package it.jalvedex.check;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ReaderAccess {
    private static final int[] flowState = new int[0];
    private static final Field PEEKED;
    private static final Method DO_PEEK;
    private static final Method LOCATION_STRING;

    static {
        try {
            PEEKED = JsonReader.class.getDeclaredField("peeked");
            DO_PEEK = JsonReader.class.getDeclaredMethod("doPeek");
            LOCATION_STRING = JsonReader.class.getDeclaredMethod("locationString");
            PEEKED.setAccessible(true);
            DO_PEEK.setAccessible(true);
            LOCATION_STRING.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static int[] flowState() {
        return flowState;
    }

    static int peeked(JsonReader reader) {
        try {
            return PEEKED.getInt(reader);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setPeeked(JsonReader reader, int value) {
        try {
            PEEKED.setInt(reader, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int doPeek(JsonReader reader) throws IOException {
        return (Integer) invoke(DO_PEEK, reader);
    }

    static String locationString(JsonReader reader) {
        try {
            return (String) invoke(LOCATION_STRING, reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Method method, JsonReader reader) throws IOException {
        try {
            return method.invoke(reader);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException io) {
                throw io;
            }
            if (e.getCause() instanceof RuntimeException re) {
                throw re;
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
