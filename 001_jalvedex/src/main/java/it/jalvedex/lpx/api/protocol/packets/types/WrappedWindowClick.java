package it.jalvedex.lpx.api.protocol.packets.types;

import java.util.Map;

import org.bukkit.inventory.ItemStack;

/**
 * A click in an inventory window.
 */
public class WrappedWindowClick extends WrappedItemPacket {
    /**
     * Obfuscator flow flag; the plugin's code reads it.
     */
    public static boolean windowClickTracked;

    private final int slot;
    private final int clickMode;

    public WrappedWindowClick(Object packet, int slot, int clickMode, ItemStack itemStack, Map nbt) {
        super(packet, itemStack, nbt);
        this.slot = slot;
        this.clickMode = clickMode;
    }
}
