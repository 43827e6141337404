// The packet library's mapped entity (MappedEntity), as TreeNode extends it and DataIndexView implements it: a name
// and an id per client version.
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;

public interface Named {

    ResourceLocation getName();

    int getId(ClientVersion version);
}
