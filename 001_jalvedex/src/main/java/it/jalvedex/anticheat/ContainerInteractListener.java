/*
 * Enforces a minimum interval between a player's container interactions: it resolves the clicked
 * block's state and ignores anything that is not an InventoryHolder, as well as players using the
 * printer. It then compares the time since the player's last recorded container interaction with
 * the configured payload limit. Too-fast clicks have block use denied, and allowed, uncancelled
 * clicks refresh the timestamp stored on the ProtocolPlayer. When
 * RedstoneRailListener.getCachedWrappers() returns null, the action, config and rate checks are
 * skipped and the timestamp is only recorded.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Listener that handles player interactions with containers.
 */
public class ContainerInteractListener implements Listener {
    private final LpxPluginImpl context;
    // Seed for the key passed to the block state lookup
    private static final long KEY = 136959665979629L;

    public ContainerInteractListener(LpxPluginImpl plugin) {
        this.context = plugin;
    }

    /**
     * Handle interactions with containers and check if they're valid.
     * 
     * @param event The interact event
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void interactContainer(PlayerInteractEvent event) {
        long seed = KEY ^ 0x440ea9868791L;
        // blockKey is derived from KEY by two XORs and handed with the block to
        // BlockStateResolver.
        long blockKey = seed ^ 0x71b858174575L;
        PacketWrapper[] wrappers = RedstoneRailListener.getCachedWrappers();

        // Only right-clicks on blocks go on to the container test when wrappers are present; with
        // null wrappers every action type continues.
        if (wrappers != null && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        boolean isContainer =
                BlockStateResolver.getBlockState(new Object[] {clickedBlock, blockKey}) instanceof InventoryHolder;
        if (!isContainer) {
            return;
        }

        if (wrappers != null) {
            boolean flagEnabled =
                    context.getConfigHolder(new Object[0]).getDataStore(new Object[0]).getFlagD(new Object[0]);

            if (!flagEnabled) {
                return;
            }
        }

        ProtocolPlayer user = context.getRegistry().getPlayer(event.getPlayer()).orElse(null);

        if (wrappers != null && user == null) {
            return;
        }

        if (user.getPrinterData().isUsingPrinter()) {
            return;
        }

        if (wrappers == null) {
            user.updateLastContainerInteract();
            return;
        }

        // Check if player is interacting too quickly
        long lastContainerInteract = user.getLastContainerInteract();
        long elapsedTime = TimeUtil.elapsedSince(new Object[] {lastContainerInteract});
        long payloadLimit =
                context.getConfigHolder(new Object[0]).getDataStore(new Object[0]).getPayloadLimit(new Object[0]);

        // Example: with a payload limit of 100 and 40 elapsed, the click is denied and the
        // timestamp is left as is, so the window still runs from the last allowed interaction; a
        // click at 120 elapsed passes.
        if (elapsedTime < payloadLimit) {
            event.setUseInteractedBlock(Event.Result.DENY);
        } else {
            // Remember the interaction unless the event was cancelled
            if (!event.isCancelled()) {
                user.updateLastContainerInteract();
            }
        }
    }
}
