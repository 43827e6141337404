package it.jalvedex.check;

import java.util.function.Consumer;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class ButtonFactory {

    private final ItemStack item;
    private final Consumer<InventoryClickEvent> clickHandler;
    private final String tag = "";

    private ButtonFactory(ItemStack item, Consumer<InventoryClickEvent> clickHandler) {
        this.item = item;
        this.clickHandler = clickHandler;
    }

    /**
     * Creates a button with the given item and no-op click handler.
     *
     * @param o the arguments, holding the item to display
     * @return a new button instance
     */
    public static ButtonFactory createWithNoopClick(Object[] o) {

        ItemStack item=(ItemStack)o[0];
        Consumer<InventoryClickEvent> clickHandler=(i)->{};
        return ButtonFactory.fromArgs(new Object[]{item, clickHandler});
    }

    /**
     * Creates a button with the given item and click handler.
     *
     * @param o the arguments, holding the item to display and the click handler
     * @return a new button instance
     */
    public static ButtonFactory fromArgs(Object[] o) {

        ItemStack item=(ItemStack)o[0];
        java.util.function.Consumer clickHandler=(java.util.function.Consumer<InventoryClickEvent>)o[1];
        return new ButtonFactory(item, clickHandler);
    }

    public void onClick(Object[] o) {

        InventoryClickEvent evt=(InventoryClickEvent)o[0];
        clickHandler.accept(evt);
    }

    public ItemStack getItem(Object[] o) {
        return this.item;
    }
}
