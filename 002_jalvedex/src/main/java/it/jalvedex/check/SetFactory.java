/*
 * A Gson ObjectConstructor that returns a new empty LinkedHashSet on every construct call, so
 * elements keep their insertion order. construct does not read the stored manager.
 */
package it.jalvedex.check;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.util.LinkedHashSet;

class SetFactory implements ObjectConstructor {

    final ConstructorConstructor manager;


    SetFactory(ConstructorConstructor manager) {
        this.manager = manager;
    }

    @Override
    public Object construct() {
        return new LinkedHashSet<>();
    }
}
