// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.dialog.action;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * What a dialog button does, kept as the tag it was read from and written back unchanged.
 */
public class Action {

    private final NBT tag;

    public Action(NBT tag) {
        this.tag = tag;
    }

    public static Action decode(NBT tag, PacketWrapper<?> wrapper) {
        return new Action(tag.copy());
    }

    public static NBT encode(PacketWrapper<?> wrapper, Action action) {
        return action.tag.copy();
    }
}
