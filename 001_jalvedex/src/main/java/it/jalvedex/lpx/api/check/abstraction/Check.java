package it.jalvedex.lpx.api.check.abstraction;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.check.options.PersonalCheckOptions;

/**
 * A check of one player that inspects objects of type T.
 * @param <T> The type of object the check inspects.
 */
public interface Check<T> {
    /**
     * Inspects an object.
     * @param object The object to inspect.
     * @return The verdict.
     */
    CheckResult handle(T object);

    /**
     * Loads the check's own options from the config.
     */
    void loadOptions();

    /**
     * Gets the player's options of this check.
     * @return The personal options.
     */
    PersonalCheckOptions getOptions();

    /**
     * Gets the type of this check.
     * @return The type.
     */
    CheckType getType();

    /**
     * Whether this check runs in the early (pre-Via) stage of packet handling.
     * @return False unless the check says otherwise.
     */
    default boolean isPreVia() {
        return false;
    }

    /**
     * Reloads the check after the config was reloaded.
     */
    default void reload() {
        loadOptions();
    }
}
