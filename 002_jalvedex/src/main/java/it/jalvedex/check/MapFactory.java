/*
 * Supplies Gson with an object constructor whose each call returns a new, empty LinkedHashMap, so
 * deserialized map entries keep insertion order.
 */
package it.jalvedex.check;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.util.LinkedHashMap;

class MapFactory implements ObjectConstructor {

    final ConstructorConstructor manager;

    MapFactory(final ConstructorConstructor manager) {
        this.manager = manager;
    }

    @Override
    public Object construct() {
        return new LinkedHashMap<>();
    }

}
