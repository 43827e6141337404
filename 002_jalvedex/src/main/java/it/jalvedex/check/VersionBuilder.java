package it.jalvedex.check;

import java.util.function.Consumer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.NonExtendable
public interface VersionBuilder {

    /**
     * @param version The version number
     * @param consumer The consumer configuring the version
     * @return The version builder
     */
    @NotNull VersionBuilder version(final int version, final @NotNull Consumer<ValueBuilder> consumer);

    @NotNull VersionedOptionState build();
}
