/*
 * Immutable description of a shaped crafting recipe: grid width and height, group name, ingredient
 * array and result item, all set once in the constructor and read through getters.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import org.jetbrains.annotations.NotNull;

public class ShapedRecipe implements CheckOutcome {
	private final int width;
	private final int height;
	@NotNull
	private final String group;
	@NotNull
	private final Ingredient[] ingredients;
	private final ItemStack result;

	public ShapedRecipe(final int widthIn, final int heightIn, @NotNull final String groupIn, @NotNull final Ingredient[] ingredientsIn, final ItemStack resultIn) {
		int guard = Checksum.compute();
		this.width = widthIn;
		this.height = heightIn;
		this.group = groupIn;
		// The ingredient array is kept by reference, so changes made by the caller show through
		// getIngredients.
		this.ingredients = ingredientsIn;
		this.result = resultIn;
		// The recipe fields are set either way; only a zero checksum replaces the packet wrapper
		// state with a fresh four-slot array.
		if (guard == 0) {
			PacketWrapper.setState(new String[4]);
		}
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	@NotNull
	public String getGroup() {
		return this.group;
	}

	@NotNull
	public Ingredient[] getIngredients() {
		return this.ingredients;
	}

	public ItemStack getResult() {
		return this.result;
	}

	private static final long key;

	static {
		key = 15758470172283L;
	}

	/**
	 * Returns its argument unchanged.
	 */
	private static CheckException2 unwrap(CheckException2 ex) {
		return ex;
	}
}
