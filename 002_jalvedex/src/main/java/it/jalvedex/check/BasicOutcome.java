package it.jalvedex.check;

import org.jetbrains.annotations.NotNull;

public class BasicOutcome implements CheckOutcome {

    @NotNull
    private final Ingredient base;
    @NotNull
    private final Ingredient addition;
    private final ItemStackData result;

    public BasicOutcome(@NotNull Ingredient base, @NotNull Ingredient addition, ItemStackData result) {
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

    public ItemStackData getResult() {
        return this.result;
    }
}
