// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.codec;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Turns an NBT tag into a value.
 */
@FunctionalInterface
public interface NbtDecoder<T> {

    T decode(NBT nbt, PacketWrapper<?> wrapper);
}
