package it.jalvedex.check;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * A binary tag holding a {@code double} value.
 */
public interface DoubleTag2 extends BinaryTag {
  /**
   * Creates a tag holding a {@code double} value.
   *
   * @param value the value
   * @return a double tag
   */
  static @NotNull DoubleTag2 doubleBinaryTag(final double value) {
    return new DoubleValue(value);
  }

  /**
   * Creates a tag holding a {@code double} value.
   *
   * @param value the value
   * @return a double tag
   * @deprecated use {@link #doubleBinaryTag(double)}
   */
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
  static @NotNull DoubleTag2 of(final double value) {
    return new DoubleValue(value);
  }

  @Override
  default @NotNull Bootstrap<DoubleTag2> type() {
    return TagTypes.DOUBLE;
  }

  /**
   * Gets the value.
   *
   * @return this tag's value
   */
  double value();
}
