package it.jalvedex.check;

import java.util.LinkedHashMap;

class MapFactory implements Factory {

    final CheckManager2 manager;

    MapFactory(final CheckManager2 manager) {
        this.manager = manager;
    }

    @Override
    public Object construct() {
        return new LinkedHashMap<>();
    }

}
