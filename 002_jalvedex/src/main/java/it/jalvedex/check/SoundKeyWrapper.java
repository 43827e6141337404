/*
 * Adapts a supplier to SoundHandler. Each sound() call fetches the supplied value, casts it to
 * Sound.Type and returns its key.
 */
package it.jalvedex.check;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.key.Key;
import it.jalvedex.lpx.lib.kyori.adventure.sound.Sound;

class SoundKeyWrapper extends SoundHandler {

    final Supplier sound;

    SoundKeyWrapper(final Sound.Source injector, final Supplier sound) {
        super(injector);
        this.sound = sound;
    }

    @Override
    @NotNull
    public Key sound() {
        return ((Sound.Type) sound.get()).key();
    }

}
