package it.jalvedex.check;

import java.util.ArrayDeque;

class DequeConstructor implements Factory {
    final CheckManager2 context;

    DequeConstructor(CheckManager2 context) {
        super();
        this.context = context;
    }

    @Override
    public Object construct() {
        return new ArrayDeque();
    }
}
