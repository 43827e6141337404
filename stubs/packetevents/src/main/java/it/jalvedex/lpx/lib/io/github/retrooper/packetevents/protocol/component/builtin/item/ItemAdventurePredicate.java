// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.component.builtin.item;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Only the obfuscator's flow marker that the component classes read (ItemAdventurePredicate.N_()).
 */
public final class ItemAdventurePredicate {

    private static PacketWrapper<?>[] flowMarkers;

    private ItemAdventurePredicate() {
    }

    public static PacketWrapper<?>[] N_() {
        return flowMarkers;
    }
}
