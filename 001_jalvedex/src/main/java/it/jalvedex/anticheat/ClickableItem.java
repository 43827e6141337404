/*
 * Pairs an ItemStack with a handler for InventoryClickEvent, and every method takes its inputs as
 * an Object[] array. ofItem wraps an item with a handler that does nothing. create casts args[0]
 * to the item and args[1] to the handler. handleClick passes args[0] to that handler as the event.
 */
package it.jalvedex.anticheat;

import java.util.function.Consumer;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class ClickableItem {

	private final ItemStack item;

	private final Consumer<InventoryClickEvent> clickHandler;

	private final String tag = "exampleuser0";

	private ClickableItem(ItemStack item, Consumer<InventoryClickEvent> clickHandler) {
		this.item = item;
		
		this.clickHandler = clickHandler;
	}

	public static ClickableItem ofItem(Object[] args) {
		ItemStack item = (ItemStack) args[0];
		// Clicking an item built this way has no effect, because the handler ignores the event.
		Consumer<InventoryClickEvent> noop = event -> {};
		return ClickableItem.create(
				new Object[]{item, noop}
		);
	}

	@SuppressWarnings("unchecked")
	public static ClickableItem create(Object[] args) {
		ItemStack item = (ItemStack) args[0];
		Consumer<InventoryClickEvent> clickHandler = (Consumer<InventoryClickEvent>) args[1];
		return new ClickableItem(item, clickHandler);
	}

	public void handleClick(Object[] args) {
		InventoryClickEvent event = (InventoryClickEvent) args[0];
		this.clickHandler.accept(event);
	}

	/**
	 * The argument array is ignored, so callers may pass an empty array.
	 */
	public ItemStack getItem(Object[] args) {
		return this.item;
	}
}
