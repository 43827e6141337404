package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;

/** Item stack helper the obfuscator split off a check. */
final class ItemStackUtils {
    private ItemStackUtils() {
    }

    /**
     * @param args {@code [long key, ItemStack itemStack]}
     * @return Whether the item stack carries an NBT compound.
     */
    static boolean isTaggedNBT(Object[] args) {
        ItemStack itemStack = (ItemStack) args[1];
        return itemStack != null && itemStack.getNBT() != null;
    }
}
