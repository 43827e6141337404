package it.jalvedex.check;

import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.util.Codec;

/**
 * Joins a separate decoder and encoder into one Codec: decode forwards to the stored decoder and
 * encode to the stored encoder. Any Throwable they raise passes through unchanged, and neither
 * argument is checked for null.
 */
class CodecAdapter implements Codec {
    CodecAdapter(final Codec.Decoder decoder, final Codec.Encoder encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    @Override
    public @NotNull Object decode(@NotNull final Object data) throws Throwable {
        return decoder.decode(data);
    }

    @Override
    public @NotNull Object encode(@NotNull final Object value) throws Throwable {
        return encoder.encode(value);
    }

    final Codec.Decoder decoder;
    final Codec.Encoder encoder;
}
