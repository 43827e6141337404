package it.jalvedex.check;

import java.util.LinkedHashSet;

class SetFactory implements Factory {

    final ConstructorSource manager;


    SetFactory(ConstructorSource manager) {
        this.manager = manager;
    }

    @Override
    public Object construct() {
        return new LinkedHashSet<>();
    }
}
