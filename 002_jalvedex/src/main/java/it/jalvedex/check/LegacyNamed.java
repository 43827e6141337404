package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;

public interface LegacyNamed {
    ResourceLocation getName();
    int getLegacyId(ClientVersion version);
}
