// The flatteners the legacy serializer is built with, stood nowhere: the served adventure's basic one.
package it.jalvedex.check;

import it.jalvedex.lpx.lib.kyori.adventure.text.flattener.ComponentFlattener;

final class Styles {
    private Styles() {
    }

    static ComponentFlattener basic() {
        return ComponentFlattener.basic();
    }
}
