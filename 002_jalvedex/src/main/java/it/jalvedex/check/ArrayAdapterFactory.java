package it.jalvedex.check;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

final class ArrayAdapterFactory implements Factory2 {
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Handle<T> create(final Context gson, final Token<T> typeToken) {
        final String[] markers = FlowMarkers.markers();
        final Type type = typeToken.getType();
        final Type componentType;
        if (markers == null) {
            // Without markers the type itself is used as the component type.
            componentType = type;
        } else {
            if (!(type instanceof GenericArrayType) && (!(type instanceof Class) || !((Class) type).isArray())) {
                return null;
            }
            componentType = TypeUtil.getArrayComponentType(type);
        }
        final Handle<?> componentTypeAdapter = gson.getAdapter(Token.get(componentType));
        return (Handle<T>) new ArrayAdapter(gson, componentTypeAdapter, TypeUtil.getRawType(componentType));
    }
}
