package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

/**
 * WINDOW_B: flags a click on a slot that the open inventory view doesn't have. It is WINDOW_A
 * (ClickWindowCheck, which reads the container of a 1.8 server) for servers from 1.12 on, where the
 * view's slot count stands for the container. Slot -1 and the slot of a click outside the window pass.
 */
public class InventoryClickCheck extends AbstractCheck<WrapperPlayClientClickWindow> {
    private static final int OUTSIDE_WINDOW = -999;

    public InventoryClickCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    protected CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long key = (Long) args[1];
        WrapperPlayClientClickWindow packet = (WrapperPlayClientClickWindow) args[2];
        Player bukkitPlayer = player.getPlayer().orElse(null);

        // Without an open inventory WINDOW_C decides
        if (bukkitPlayer == null || bukkitPlayer.getOpenInventory() == null) {
            return CheckResult.ALLOW;
        }
        InventoryView view = bukkitPlayer.getOpenInventory();
        int slot = packet.getSlot();
        int slots = view.countSlots();

        if (slot < slots && (slot >= -1 || slot == OUTSIDE_WINDOW)) {
            return CheckResult.ALLOW;
        }
        this.handleViolation(new Object[]{key, packet, new FlagInfo[]{FlagInfo.of("slot", slot), FlagInfo.of("slots", slots)}});
        return CheckResult.DENY;
    }
}
