package it.jalvedex.lpx.api.protocol.packets.types;

import java.util.Map;

import org.bukkit.inventory.ItemStack;

/**
 * A block placement at a position, with the held item where the packet carries one.
 */
public class WrappedBlockPlace extends WrappedItemPacket {
    private final int x;
    private final int y;
    private final int z;

    public WrappedBlockPlace(Object packet, int x, int y, int z) {
        this(packet, x, y, z, null, null);
    }

    public WrappedBlockPlace(Object packet, int x, int y, int z, ItemStack itemStack, Map nbt) {
        super(packet, itemStack, nbt);
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
