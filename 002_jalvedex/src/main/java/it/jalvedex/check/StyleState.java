// The style state of the legacy serializer's Cereal (an inner class upstream, not served), beside its copy
// LegacyStyleBuilder: a colour and decorations, written to the builder as legacy codes when they change.
package it.jalvedex.check;

import it.jalvedex.lpx.lib.kyori.adventure.text.format.Style;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextColor;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextDecoration;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

final class StyleState {
    private final LegacyStyleBuilder builder;
    private final Set<TextDecoration> decorations = EnumSet.noneOf(TextDecoration.class);
    private @Nullable TextColor color;

    StyleState(final LegacyStyleBuilder builder) {
        this.builder = builder;
    }

    void set(final StyleState that) {
        this.color = that.color;
        this.decorations.clear();
        this.decorations.addAll(that.decorations);
    }

    void clear() {
        this.color = null;
        this.decorations.clear();
    }

    void apply(final Style style) {
        if (style.color() != null) {
            this.color = style.color();
        }
        for (final TextDecoration decoration : TextDecoration.values()) {
            final TextDecoration.State state = style.decoration(decoration);
            if (state == TextDecoration.State.TRUE) {
                this.decorations.add(decoration);
            } else if (state == TextDecoration.State.FALSE) {
                this.decorations.remove(decoration);
            }
        }
    }

    /** Writes this state when it differs from the one last written: the colour (or a reset), then the decorations. */
    void applyFormat() {
        final StyleState written = LegacyStyleBuilder.getRootStyle(this.builder);
        if (Objects.equals(this.color, written.color) && this.decorations.equals(written.decorations)) {
            return;
        }
        this.builder.append(this.color != null ? this.color : LegacySerializer.RESET);
        for (final TextDecoration decoration : this.decorations) {
            this.builder.append(decoration);
        }
        written.set(this);
    }
}
