/*
 * Supplies Gson array adapters. It picks a component type, gets that type's adapter from the Gson
 * instance, and wraps it in an ArrayTypeAdapter built with the component's raw class. When
 * FlowMarkers.markers() is non-null, only array types are accepted and their element type becomes
 * the component. Any other type gets null, which declines it.
 */
package it.jalvedex.check;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.GsonTypes;
import com.google.gson.internal.bind.ArrayTypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

final class ArrayAdapterFactory implements Factory2 {
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> typeToken) {
        final String[] markers = FlowMarkers.markers();
        final Type type = typeToken.getType();
        final Type componentType;
        if (markers == null) {
            // Without markers the type itself is used as the component type.
            componentType = type;
        } else {
            // Generic array types such as List<String>[] and array classes such as String[] pass
            // this check, while String or List<String> return null.
            if (!(type instanceof GenericArrayType) && (!(type instanceof Class) || !((Class) type).isArray())) {
                return null;
            }
            componentType = GsonTypes.getArrayComponentType(type);
        }
        final TypeAdapter<?> componentTypeAdapter = gson.getAdapter(TypeToken.get(componentType));
        // getRawType erases the component to its class, so List<String>[] hands List to the array
        // adapter.
        return (TypeAdapter<T>) new ArrayTypeAdapter(gson, componentTypeAdapter, GsonTypes.getRawType(componentType));
    }
}
