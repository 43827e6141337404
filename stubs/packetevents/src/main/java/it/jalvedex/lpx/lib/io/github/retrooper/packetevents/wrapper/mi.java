// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper;

import java.lang.reflect.Method;

/**
 * The short name the obfuscated callers use for the name remapper: mi.b remaps a method name and
 * mi.c a field name. The remapper is the plugin's own ClassMapper, compiled after this library, so
 * it is reached by reflection; a name it cannot map is returned unchanged, as ClassMapper does.
 */
public final class mi {

    private static final String MAPPER_CLASS = "it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.ClassMapper";

    private mi() {
    }

    public static String b(String methodName, Class<?> owner, Class<?>[] parameterTypes) {
        return remap("remapMethod", new Class<?>[]{String.class, Class.class, Class[].class},
                methodName, new Object[]{methodName, owner, parameterTypes});
    }

    public static String c(Class<?> owner, String fieldName) {
        return remap("remapField", new Class<?>[]{Class.class, String.class},
                fieldName, new Object[]{owner, fieldName});
    }

    private static String remap(String method, Class<?>[] types, String name, Object[] arguments) {
        try {
            Method remapper = Class.forName(MAPPER_CLASS).getMethod(method, types);
            Object mapped = remapper.invoke(null, arguments);
            return mapped instanceof String ? (String) mapped : name;
        } catch (ReflectiveOperationException | LinkageError e) {
            return name;
        }
    }
}
