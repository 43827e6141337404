// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.codec;

/**
 * Both directions of an NBT conversion.
 */
public interface NbtCodec<T> extends NbtDecoder<T>, NbtEncoder<T> {
}
