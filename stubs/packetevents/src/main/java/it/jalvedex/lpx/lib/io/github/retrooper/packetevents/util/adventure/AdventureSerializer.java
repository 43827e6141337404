// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.adventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTByte;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTDouble;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTInt;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTNumber;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.codec.NbtCodec;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import it.jalvedex.lpx.lib.kyori.adventure.text.KeybindComponent;
import it.jalvedex.lpx.lib.kyori.adventure.text.TextComponent;
import it.jalvedex.lpx.lib.kyori.adventure.text.TranslatableComponent;
import it.jalvedex.lpx.lib.kyori.adventure.text.event.ClickEvent;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.NamedTextColor;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.Style;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextColor;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts text components to and from the game's JSON text (before 1.20.3) and NBT text (from
 * 1.20.3 on). Covers plain, translated and keybind text, children, colour, decorations, insertion
 * and click actions; other parts are left out.
 */
public final class AdventureSerializer implements NbtCodec<Component> {

    private static final AdventureSerializer INSTANCE = new AdventureSerializer();

    private AdventureSerializer() {
    }

    /** The serializer for the wrapper's version (one format covers all of them). */
    public static AdventureSerializer serializer(PacketWrapper<?> wrapper) {
        return INSTANCE;
    }

    // ---- JSON text

    public Component fromJson(String json) {
        return fromJsonTree(JsonParser.parseString(json));
    }

    public String toJson(Component component) {
        return toJsonTree(component).toString();
    }

    private Component fromJsonTree(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Component.empty();
        }
        if (element.isJsonPrimitive()) {
            return Component.text(element.getAsString());
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            if (array.size() == 0) {
                return Component.empty();
            }
            Component first = fromJsonTree(array.get(0));
            List<Component> children = new ArrayList<>(first.children());
            for (int i = 1; i < array.size(); i++) {
                children.add(fromJsonTree(array.get(i)));
            }
            return first.children(children);
        }
        JsonObject object = element.getAsJsonObject();
        Component component;
        if (object.has("text")) {
            component = Component.text(object.get("text").getAsString());
        } else if (object.has("translate")) {
            List<Component> arguments = new ArrayList<>();
            if (object.has("with")) {
                for (JsonElement argument : object.getAsJsonArray("with")) {
                    arguments.add(fromJsonTree(argument));
                }
            }
            component = Component.translatable(object.get("translate").getAsString(), arguments);
        } else if (object.has("keybind")) {
            component = Component.keybind(object.get("keybind").getAsString());
        } else if (object.has("")) {
            return fromJsonTree(object.get(""));
        } else {
            component = Component.empty();
        }
        component = component.style(readStyle(object));
        if (object.has("extra")) {
            List<Component> children = new ArrayList<>();
            for (JsonElement child : object.getAsJsonArray("extra")) {
                children.add(fromJsonTree(child));
            }
            component = component.children(children);
        }
        return component;
    }

    private static Style readStyle(JsonObject object) {
        Style.Builder style = Style.style();
        if (object.has("color")) {
            String color = object.get("color").getAsString();
            TextColor textColor = color.startsWith("#") ? TextColor.fromHexString(color) : NamedTextColor.NAMES.value(color);
            if (textColor != null) {
                style.color(textColor);
            }
        }
        for (TextDecoration decoration : TextDecoration.values()) {
            JsonElement value = object.get(decoration.toString());
            if (value != null && value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                boolean on = primitive.isNumber() ? primitive.getAsInt() != 0 : primitive.getAsBoolean();
                style.decoration(decoration, on);
            }
        }
        if (object.has("insertion")) {
            style.insertion(object.get("insertion").getAsString());
        }
        JsonElement click = object.has("clickEvent") ? object.get("clickEvent") : object.get("click_event");
        if (click != null && click.isJsonObject()) {
            JsonObject clickObject = click.getAsJsonObject();
            ClickEvent.Action action = ClickEvent.Action.NAMES.value(clickObject.get("action").getAsString());
            JsonElement value = clickObject.get("value");
            if (value == null) {
                for (String key : new String[]{"url", "command", "page", "path"}) {
                    if (clickObject.has(key)) {
                        value = clickObject.get(key);
                        break;
                    }
                }
            }
            if (action != null && value != null) {
                style.clickEvent(ClickEvent.clickEvent(action, value.getAsString()));
            }
        }
        return style.build();
    }

    private JsonElement toJsonTree(Component component) {
        JsonObject object = new JsonObject();
        if (component instanceof TextComponent) {
            object.addProperty("text", ((TextComponent) component).content());
        } else if (component instanceof TranslatableComponent) {
            TranslatableComponent translatable = (TranslatableComponent) component;
            object.addProperty("translate", translatable.key());
            if (!translatable.args().isEmpty()) {
                JsonArray arguments = new JsonArray();
                for (Component argument : translatable.args()) {
                    arguments.add(toJsonTree(argument));
                }
                object.add("with", arguments);
            }
        } else if (component instanceof KeybindComponent) {
            object.addProperty("keybind", ((KeybindComponent) component).keybind());
        } else {
            object.addProperty("text", "");
        }
        Style style = component.style();
        TextColor color = style.color();
        if (color != null) {
            object.addProperty("color", color instanceof NamedTextColor ? NamedTextColor.NAMES.key((NamedTextColor) color) : color.asHexString());
        }
        for (Map.Entry<TextDecoration, TextDecoration.State> entry : style.decorations().entrySet()) {
            if (entry.getValue() != TextDecoration.State.NOT_SET) {
                object.addProperty(entry.getKey().toString(), entry.getValue() == TextDecoration.State.TRUE);
            }
        }
        if (style.insertion() != null) {
            object.addProperty("insertion", style.insertion());
        }
        ClickEvent click = style.clickEvent();
        if (click != null) {
            JsonObject clickObject = new JsonObject();
            clickObject.addProperty("action", ClickEvent.Action.NAMES.key(click.action()));
            clickObject.addProperty("value", click.value());
            object.add("clickEvent", clickObject);
        }
        if (!component.children().isEmpty()) {
            JsonArray children = new JsonArray();
            for (Component child : component.children()) {
                children.add(toJsonTree(child));
            }
            object.add("extra", children);
        }
        return object;
    }

    // ---- NBT text

    @Override
    public Component decode(NBT nbt, PacketWrapper<?> wrapper) {
        return fromJsonTree(toJsonElement(nbt));
    }

    @Override
    public NBT encode(PacketWrapper<?> wrapper, Component component) {
        if (component instanceof TextComponent && component.children().isEmpty() && component.style().isEmpty()) {
            return new NBTString(((TextComponent) component).content());
        }
        return toNbt(toJsonTree(component));
    }

    private static JsonElement toJsonElement(NBT nbt) {
        if (nbt instanceof NBTString) {
            return new JsonPrimitive(((NBTString) nbt).getValue());
        }
        if (nbt instanceof NBTNumber) {
            return new JsonPrimitive(((NBTNumber) nbt).getAsNumber());
        }
        if (nbt instanceof NBTList) {
            JsonArray array = new JsonArray();
            for (NBT element : ((NBTList<?>) nbt).getTags()) {
                array.add(toJsonElement(element));
            }
            return array;
        }
        if (nbt instanceof NBTCompound) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, NBT> entry : ((NBTCompound) nbt).getTags().entrySet()) {
                object.add(entry.getKey(), toJsonElement(entry.getValue()));
            }
            return object;
        }
        throw new IllegalArgumentException("Not a text tag: " + nbt);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static NBT toNbt(JsonElement element) {
        if (element.isJsonObject()) {
            NBTCompound compound = new NBTCompound();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                compound.setTag(entry.getKey(), toNbt(entry.getValue()));
            }
            return compound;
        }
        if (element.isJsonArray()) {
            List<NBT> tags = new ArrayList<>();
            for (JsonElement child : element.getAsJsonArray()) {
                tags.add(toNbt(child));
            }
            if (tags.isEmpty()) {
                return new NBTList(NBTType.END);
            }
            return new NBTList((NBTType) tags.get(0).getType(), tags);
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return new NBTByte((byte) (primitive.getAsBoolean() ? 1 : 0));
        }
        if (primitive.isNumber()) {
            double value = primitive.getAsDouble();
            if (value == Math.rint(value) && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                return new NBTInt((int) value);
            }
            return new NBTDouble(value);
        }
        return new NBTString(primitive.getAsString());
    }
}
