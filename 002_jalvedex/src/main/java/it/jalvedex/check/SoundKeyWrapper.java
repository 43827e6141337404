package it.jalvedex.check;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the sound as a supplier, so it is fetched again on every sound() call.
 */
class SoundKeyWrapper extends SoundHandler {

    final Supplier sound;

    SoundKeyWrapper(final Injector injector, final Supplier sound) {
        super(injector);
        this.sound = sound;
    }

    @Override
    @NotNull
    public Key sound() {
        // The supplier must return a SoundEvent or this cast throws.
        return ((SoundEvent) sound.get()).key();
    }

}
