// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.component;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.component.builtin.item.ItemBees;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.enchantment.Enchantment;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

import java.util.List;

/**
 * The item data components the plugin names.
 */
public final class ComponentTypes {

    public static final ComponentType<NBTCompound> CUSTOM_DATA = define("custom_data");
    public static final ComponentType<Component> CUSTOM_NAME = define("custom_name");
    public static final ComponentType<List<Component>> LORE = define("lore");
    public static final ComponentType<List<Enchantment>> ENCHANTMENTS = define("enchantments");
    public static final ComponentType<NBTCompound> DEBUG_STICK_STATE = define("debug_stick_state");
    public static final ComponentType<NBTCompound> ENTITY_DATA = define("entity_data");
    public static final ComponentType<NBTCompound> BUCKET_ENTITY_DATA = define("bucket_entity_data");
    public static final ComponentType<NBTCompound> BLOCK_ENTITY_DATA = define("block_entity_data");
    public static final ComponentType<ItemBees> BEES = define("bees");

    private ComponentTypes() {
    }

    private static <T> ComponentType<T> define(String key) {
        return new ComponentType<>(ResourceLocation.minecraft(key));
    }
}
