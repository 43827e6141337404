// The type constants of the gson serializer's SerializerFactory (package-private in the packet library, not
// served): only those the adapters pass to gson.
package it.jalvedex.check;

import it.jalvedex.lpx.lib.kyori.adventure.key.Key;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import java.util.UUID;

final class TypeTokens {
    static final Class<Key> KEY_TYPE = Key.class;
    static final Class<UUID> UUID_TYPE = UUID.class;
    static final Class<Component> COMPONENT_TYPE = Component.class;

    private TypeTokens() {
    }
}
