// Stand-in for the Minecraft server's internals (host, 1.15 R1): only what the plugin calls.
// A window click's mode; the plugin reads only its ordinal (the mode number of the protocol).
package net.minecraft.server.v1_15_R1;

public enum InventoryClickType {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
