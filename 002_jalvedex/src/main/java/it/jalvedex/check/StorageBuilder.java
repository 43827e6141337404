package it.jalvedex.check;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public interface StorageBuilder extends OptionsBuilder<Option, StorageBuilder> {

  /**
   * Sets the storage to use.
   *
   * @param id The storage's identifier.
   * @return This builder for chaining.
   */
  @Contract("_ -> this")
  @NotNull StorageBuilder storage(final @NotNull Key id);
}
