package it.jalvedex.lpx.api.check.options;

import lombok.Getter;
import lombok.Setter;

/**
 * A personal check container that stores the violation level
 * and buffer of a check for a player.
 */
@Getter
@Setter
public class PersonalCheckOptions {
    private final CheckOptions checkOptions;

    /**
     * Per-player state; the thresholds live in the shared checkOptions.
     */
    private int vl;
    private double buffer;
    /**
     * Static, so one flag is shared by every instance rather than held per player.
     */
    private static boolean loaded;
    public PersonalCheckOptions(CheckOptions checkOptions) {
        this.checkOptions = checkOptions;
    }

    /**
     * Increase by 1 the current violation level.
     */
    public void increaseVl() {
        ++this.vl;
    }

    /**
     * Set the loaded state.
     * @param loaded The state.
     */
    public static void setLoaded(boolean loaded) {
        PersonalCheckOptions.loaded = loaded;
    }

    /**
     * Gets the loaded state.
     * @return True if it is loaded, false if not.
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Gets the inverse value from PersonalCheckOptions#isLoaded().
     * @see PersonalCheckOptions#isLoaded()
     * @return The inverse of the default method.
     */
    public static boolean isUnloaded() {
        return !isLoaded();
    }

    static {
        // The flag is set to true when the class loads, so isLoaded stays true unless
        // setLoaded(false) is called.
        if (!isLoaded()) {
            setLoaded(true);
        }
    }
}
