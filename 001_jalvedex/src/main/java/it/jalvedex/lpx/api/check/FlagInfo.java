/*
 * Pairs a name with an arbitrary value and renders them as name=value, while a static switch
 * shared by all code holds a global on/off state that starts false.
 */
package it.jalvedex.lpx.api.check;

public class FlagInfo {
    /**
     * Static, so toggling it affects every reader of isEnabled rather than one flag.
     */
    private static boolean enabled;
    private final String name;
    private final Object value;

    public FlagInfo(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public Object getValue() {
        return this.value;
    }

    public static FlagInfo of(String name, Object value) {
        return new FlagInfo(name, value);
    }

    @Override
    public String toString() {
        return this.name + "=" + this.value;
    }

    public static void setEnabled(boolean enabled) {
        FlagInfo.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        return !FlagInfo.isEnabled();
    }

    static {
        if (FlagInfo.isEnabled()) {
            FlagInfo.setEnabled(true);
        }
    }
}
