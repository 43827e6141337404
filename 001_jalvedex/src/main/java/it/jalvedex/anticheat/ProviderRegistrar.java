package it.jalvedex.anticheat;

import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * Hands the server's inventory events to the menu a player has open: a click is kept from moving
 * items and reaches the clicked item's handler, and closing the menu ends the player's session.
 */
public class ProviderRegistrar implements Listener {
    private final PlayerDataManager manager;

    public ProviderRegistrar(PlayerDataManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        Optional<InventoryMenu> open = this.manager.getState(new Object[]{player});
        if (!open.isPresent()) {
            return;
        }
        event.setCancelled(true);
        InventoryMenu menu = open.get();
        int columns = menu.getSlots(new Object[0]);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= menu.getRows(new Object[0]) * columns) {
            return;
        }
        dispatch(menu, InventoryClickEvent.class, event);
        Optional<ConfigProvider> session = this.manager.getSession(new Object[]{player});
        session.flatMap(grid -> (Optional<ClickableItem>) grid.findValue(new Object[]{slot / columns, 0L, slot % columns}))
                .ifPresent(item -> item.handleClick(new Object[]{event}));
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        Optional<InventoryMenu> open = this.manager.getState(new Object[]{player});
        if (!open.isPresent()) {
            return;
        }
        dispatch(open.get(), InventoryCloseEvent.class, event);
        this.manager.setState(new Object[]{player, null, 0L});
        this.manager.setSession(new Object[]{player, 0L, null});
    }

    private void dispatch(InventoryMenu menu, Class<? extends Event> type, Event event) {
        menu.getListeners(new Object[0]).stream()
                .filter(listener -> listener.getType(new Object[0]) == type)
                .forEach(listener -> listener.dispatch(new Object[]{event}));
    }
}
