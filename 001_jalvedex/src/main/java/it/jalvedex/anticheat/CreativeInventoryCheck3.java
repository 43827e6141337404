package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCreativeInventoryAction;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

/**
 * Checks if a player is allowed to modify inventory in creative mode
 * Detects unauthorized creative inventory item modifications
 */
public class CreativeInventoryCheck3
        extends AbstractCheck<WrapperPlayClientCreativeInventoryAction> {
    private static final long SEED = 59025080020561L;

    public CreativeInventoryCheck3(ProtocolPlayer player, CheckOptions config) {
        super(player, config);
    }

    @Override
    public boolean isPreVia() {
        return true;
    }

    @Override
    public CheckResult performCheck(Object[] oo) {
        ProtocolPlayer player = (ProtocolPlayer) oo[0];
        long key = (long) oo[1];
        WrapperPlayClientCreativeInventoryAction wrapper =
                (WrapperPlayClientCreativeInventoryAction) oo[2];
        key ^= 0x6d0deac6b7f6L;
        return checkAction(new Object[] {player, key, wrapper});
    }

    public CheckResult checkAction(Object[] oo) {
        ProtocolPlayer player = (ProtocolPlayer) oo[0];
        long key = (long) oo[1];
        WrapperPlayClientCreativeInventoryAction wrapper =
                (WrapperPlayClientCreativeInventoryAction) oo[2];

        key ^= SEED;
        long flagKey = key ^ 0x1a2c17209825L;

        Player bukkitPlayer = (Player) player.getPlayer().orElse(null);

        if (bukkitPlayer == null) {
            return CheckResult.ALLOW;
        }

        // Allow creative mode interactions if printer is being used or player is in creative mode
        if (player.getPrinterData().isUsingPrinter()
                || bukkitPlayer.getGameMode() == GameMode.CREATIVE) {
            return CheckResult.ALLOW;
        }

        // Player attempted to modify creative inventory outside creative mode - flag this
        handleViolation(new Object[] {flagKey, wrapper, new FlagInfo[] {}});
        return CheckResult.DENY;
    }
}
