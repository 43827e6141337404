// The packet library's GsonComponentSerializerImpl and its BuilderImpl (not served): the JSON text goes through the
// packet library replacement's AdventureSerializer; the Gson it gives out has that serializer registered for components.
package it.jalvedex.check;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.adventure.AdventureSerializer;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.NamedTextColor;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextColor;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;

final class JsonBuilderImpl implements JsonBuilder {
    private final boolean downsampleColors;

    JsonBuilderImpl() {
        this(false);
    }

    JsonBuilderImpl(final boolean downsampleColors) {
        this.downsampleColors = downsampleColors;
    }

    @Override
    public @NotNull JsonFactory build() {
        return new Serializer(this.downsampleColors);
    }

    private static final class Serializer implements JsonFactory {
        private static final AdventureSerializer JSON = AdventureSerializer.serializer(null);

        private final boolean downsampleColors;
        private final UnaryOperator<GsonBuilder> populator;
        private final Gson gson;

        Serializer(final boolean downsampleColors) {
            this.downsampleColors = downsampleColors;
            this.populator = builder -> builder
                    .registerTypeHierarchyAdapter(Component.class,
                            (JsonSerializer<Component>) (component, type, context) -> this.serializeToTree(component))
                    .registerTypeHierarchyAdapter(Component.class,
                            (JsonDeserializer<Component>) (json, type, context) -> this.deserializeFromTree(json));
            this.gson = this.populator.apply(new GsonBuilder()).create();
        }

        @Override
        public @NotNull Gson serializer() {
            return this.gson;
        }

        @Override
        public @NotNull UnaryOperator<GsonBuilder> populator() {
            return this.populator;
        }

        @Override
        public @NotNull Component deserialize(final @NotNull String input) {
            return JSON.fromJson(input);
        }

        @Override
        public @NotNull String serialize(final @NotNull Component component) {
            return this.serializeToTree(component).toString();
        }

        @Override
        public @NotNull Component deserializeFromTree(final @NotNull JsonElement json) {
            return JSON.fromJson(json.toString());
        }

        @Override
        public @NotNull JsonElement serializeToTree(final @NotNull Component component) {
            return JsonParser.parseString(JSON.toJson(this.downsampleColors ? downsample(component) : component));
        }

        @Override
        public @NotNull JsonBuilder toBuilder() {
            return new JsonBuilderImpl(this.downsampleColors);
        }

        /** The component with every colour replaced by the nearest named colour. */
        private static Component downsample(final Component component) {
            final TextColor color = component.color();
            final Component result = color == null ? component : component.color(NamedTextColor.nearestTo(color));
            final List<Component> children = new ArrayList<>();
            for (final Component child : result.children()) {
                children.add(downsample(child));
            }
            return result.children(children);
        }
    }
}
