package it.jalvedex.check;

import java.lang.reflect.Method;

/**
 * The reflection helper that GeyserPlayerDetector (the packet library's copy) calls: looks up a
 * declared method by its exact parameter types, or the n-th declared method of a name.
 */
final class ReflectUtil {
    private ReflectUtil() {
    }

    /** The declared method with these parameter types (none when null), or null if the class has none. */
    static Method getMethodExact(Class<?> owner, String name, Class<?>[] parameters) {
        try {
            Method method = owner.getDeclaredMethod(name, parameters == null ? new Class<?>[0] : parameters);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** The index-th declared method of this name, or null if there are fewer. */
    static Method getMethod(Class<?> owner, String name, int index) {
        int seen = 0;
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && seen++ == index) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }
}
