package it.jalvedex.check;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.key.Key;
import it.jalvedex.lpx.lib.kyori.adventure.text.NBTComponentBuilder;
import it.jalvedex.lpx.lib.kyori.adventure.text.StorageNBTComponent;

public interface StorageBuilder extends NBTComponentBuilder<StorageNBTComponent, StorageNBTComponent.Builder> {

  /**
   * Sets the storage to use.
   *
   * @param id The storage's identifier.
   * @return This builder for chaining.
   */
  @Contract("_ -> this")
  @NotNull StorageBuilder storage(final @NotNull Key id);
}
