// The builder of the packet library's gson component serializer (GsonComponentSerializer.Builder, not served), as
// the JsonFactory copy names it: only the build() its callers reach.
package it.jalvedex.check;

import it.jalvedex.lpx.lib.kyori.adventure.util.Buildable;

public interface JsonBuilder extends Buildable.Builder<JsonFactory> {
}
