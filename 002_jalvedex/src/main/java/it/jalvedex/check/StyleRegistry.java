// Adventure's AbstractComponent as the component copies name it: the relocated real class, plus the
// obfuscator's flow arrays, which nothing sets, so they read null (null runs the real path).
package it.jalvedex.check;

import it.jalvedex.lpx.lib.kyori.adventure.text.AbstractComponent;
import it.jalvedex.lpx.lib.kyori.adventure.text.ComponentLike;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.Style;
import java.util.List;

abstract class StyleRegistry extends AbstractComponent {
    private static Marker[] markers;
    private static CacheEntry[] cache;
    private static RegistryEntry[] entries;

    StyleRegistry(List<? extends ComponentLike> children, Style style) {
        super(children, style);
    }

    static Marker[] markers() {
        return markers;
    }

    static CacheEntry[] getCache() {
        return cache;
    }

    static RegistryEntry[] entries() {
        return entries;
    }
}
