/*
 * Describes something with a resource name and a numeric id that depends on client version.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;

public interface LegacyNamed {
    ResourceLocation getName();
    int getLegacyId(ClientVersion version);
}
