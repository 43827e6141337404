// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.codec;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Turns a value into an NBT tag.
 */
@FunctionalInterface
public interface NbtEncoder<T> {

    NBT encode(PacketWrapper<?> wrapper, T value);
}
