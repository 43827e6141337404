/*
 * A Gson ObjectConstructor that returns a new, empty ArrayDeque on each construct call; the stored
 * ConstructorConstructor is never read here.
 */
package it.jalvedex.check;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.util.ArrayDeque;

class DequeConstructor implements ObjectConstructor {
    final ConstructorConstructor context;

    DequeConstructor(ConstructorConstructor context) {
        super();
        this.context = context;
    }

    @Override
    public Object construct() {
        return new ArrayDeque();
    }
}
