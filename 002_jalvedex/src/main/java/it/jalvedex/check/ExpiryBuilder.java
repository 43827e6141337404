package it.jalvedex.check;

import java.time.temporal.TemporalAmount;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.builder.AbstractBuilder;
import it.jalvedex.lpx.lib.kyori.adventure.text.event.ClickCallback;

/**
 * Builder for {@link ClickCallback.Options} objects with an expiry configuration.
 */
@ApiStatus.NonExtendable
public interface ExpiryBuilder extends AbstractBuilder<ClickCallback.Options> {

  /**
   * Defines the number of uses.
   *
   * @param uses The number of uses for the entry.
   * @return This builder for chaining.
   */
  @NotNull ExpiryBuilder uses(final int uses);

  /**
   * Defines the lifetime of the entry.
   * <p>For example, you can pass a {@link java.time.Duration} object.
   *
   * @param duration The {@linkplain java.time.temporal.TemporalAmount duration} amount that defines the
   *                 entry's lifetime.
   * @return This builder for chaining.
   */
  @NotNull ExpiryBuilder lifetime(final @NotNull TemporalAmount duration);
}
