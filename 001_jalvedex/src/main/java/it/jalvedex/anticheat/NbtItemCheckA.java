package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.NBTDecodeEvent;

/**
 * ITEM_0: flags a decoded NBT tree whose size, as NbtSizeUtil counts it (the bytes of the names and
 * values), is above the configured maximum. The other NBT checks (ITEM_B to ITEM_J) each look at one
 * kind of tag; this one bounds the whole tree.
 */
public class NbtItemCheckA extends AbstractCheck<NBTDecodeEvent> {
    // The read limit of the server for the NBT of one item, in bytes
    private static final int DEFAULT_MAX_SIZE = 2097152;

    private int maxSize;

    public NbtItemCheckA(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public void loadOptions() {
        this.maxSize = this.getConfig(new Object[0]).getInt(this.buildPath(new Object[]{0L, "max-size"}), DEFAULT_MAX_SIZE);
    }

    @Override
    public boolean isPreVia() {
        return true;
    }

    @Override
    protected CheckResult performCheck(Object[] args) {
        long key = (Long) args[1];
        NBTDecodeEvent event = (NBTDecodeEvent) args[2];
        int size = NbtSizeUtil.computeTagSize(new Object[]{event.getNbt(), key, 0});

        if (size <= this.maxSize) {
            return CheckResult.ALLOW;
        }
        this.handleViolation(new Object[]{key, event, new FlagInfo[]{FlagInfo.of("size", size), FlagInfo.of("max", this.maxSize)}});
        return CheckResult.DENY;
    }
}
