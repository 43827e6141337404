/*
 * Holds a base ingredient, an addition ingredient and the item stack they yield, each set once by
 * the constructor into a final field and returned as is by its getter.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class BasicOutcome implements CheckOutcome {

    @NotNull
    private final Ingredient base;
    @NotNull
    private final Ingredient addition;
    private final ItemStack result;

    public BasicOutcome(@NotNull Ingredient base, @NotNull Ingredient addition, ItemStack result) {
        this.base = base;
        this.addition = addition;
        this.result = result;
    }

    @NotNull
    public Ingredient getBase() {
        return this.base;
    }

    @NotNull
    public Ingredient getAddition() {
        return this.addition;
    }

    public ItemStack getResult() {
        return this.result;
    }
}
