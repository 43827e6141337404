package it.jalvedex.check;

import org.jetbrains.annotations.NotNull;

class CodecAdapter implements ValueDecoder {
    CodecAdapter(final Decoder decoder, final Encoder encoder) {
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

    final Decoder decoder;
    final Encoder encoder;
}
