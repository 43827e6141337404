// The packet library's block state (WrappedBlockState), as PackedBlockPos uses it: a state known by its global id.
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;

public final class BlockState {

    private final int globalId;

    private BlockState(int globalId) {
        this.globalId = globalId;
    }

    public static BlockState getByGlobalId(ClientVersion version, int globalId) {
        return new BlockState(globalId);
    }

    public int getGlobalId() {
        return globalId;
    }
}
