/*
 * Holds a mutable display text and an optional Adventure Component tooltip. Both constructors and
 * setTooltip leave tooltip as a non-null Optional.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class Label {
    private static final long mask;

    static {
        mask = 126663495106349L;
    }

    private String text;
    private Optional<Component> tooltip;

    public Label(String text, @Nullable Component tooltip) {
        this.text = text;
        this.setTooltip(tooltip);
    }

    public Label(String text) {
        this.text = text;
        this.tooltip = Optional.empty();
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Optional<Component> getTooltip() {
        return this.tooltip;
    }

    /**
     * The tooltip is stored only when StringTable.token() returns non-null and tooltip itself is
     * non-null. Any other case resets it to empty.
     */
    public void setTooltip(@Nullable Component tooltip) {
        long key = mask ^ 0x15f3ab792844L;
        String state = StringTable.token();
        if (state != null) {
            if (tooltip != null) {
                this.tooltip = Optional.of(tooltip);
                return;
            }
        }
        this.tooltip = Optional.empty();
    }
}
