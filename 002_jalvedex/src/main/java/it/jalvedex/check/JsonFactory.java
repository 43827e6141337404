package it.jalvedex.check;

import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import it.jalvedex.lpx.lib.kyori.adventure.text.serializer.ComponentSerializer;
import it.jalvedex.lpx.lib.kyori.adventure.util.Buildable;

/**
 * Provides JSON serializers and conversion between components and JSON trees.
 */
public interface JsonFactory extends ComponentSerializer<Component, Component, String>, Buildable<JsonFactory, JsonBuilder> {
  
  /**
   * Returns the default Gson-backed instance.
   *
   * @return a Gson-backed serializer
   */
  static @NotNull JsonFactory gson() {
    return GsonInstances.INSTANCE;
  }

  /**
   * Returns the Gson-backed instance that downsamples colors.
   *
   * @return a downsampling Gson serializer
   */
  static @NotNull JsonFactory colorDownsamplingGson() {
    return GsonInstances.DOWNSAMPLING_INSTANCE;
  }

  /**
   * Creates a new builder for a serializer with custom properties.
   *
   * @return a new builder
   */
  static JsonBuilder builder() {
    return new JsonBuilderImpl();
  }

  /**
   * Gets the serializer used by this factory.
   *
   * @return the serializer
   */
  @NotNull Gson serializer();

  /**
   * Gets the operator applied when populating new serializer builders.
   *
   * @return the populator
   */
  @NotNull UnaryOperator<GsonBuilder> populator();

  /**
   * Deserializes a JSON tree back into a {@code Component}.
   *
   * @param json a json tree
   * @return a deserialized component
   */
  @NotNull Component deserializeFromTree(final @NotNull JsonElement json);

  /**
   * Serializes a {@code Component} as a JSON tree.
   *
   * @param component the component
   * @return a JSON tree
   */
  @NotNull JsonElement serializeToTree(final @NotNull Component component);

}
