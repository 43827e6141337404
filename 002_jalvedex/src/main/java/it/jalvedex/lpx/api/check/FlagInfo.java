/*
 * Pairs a fixed name with a value, printed as "name=value", alongside a static int array and a
 * static boolean that every instance shares.
 */
package it.jalvedex.lpx.api.check;

public class FlagInfo {
    private final String name;
    private final Object value;
    private static int[] table;
    /**
     * One flag shared by every FlagInfo, read and written through the static accessors (from 001's copy).
     */
    private static boolean enabled;

    static {
        // Class initialization installs a five-element zero-filled array; setTable can later
        // replace it, even with null.
        if (getTable() == null) setTable(new int[5]);
    }

    public FlagInfo(String key, Object val) {
        this.name = key;
        this.value = val;
    }

    public String getName() {
        return this.name;
    }

    public Object getValue() {
        return this.value;
    }

    public static FlagInfo of(String key, Object val) {
        return new FlagInfo(key, val);
    }

    @Override
    public String toString() {
        // String concatenation prints a null name or value as "null", so of("x", null) gives
        // "x=null".
        return name + "=" + value;
    }

    public static void setTable(int [] table) {
        FlagInfo.table = table;
    }

    public static int[] getTable() {
        return FlagInfo.table;
    }

    public static void setEnabled(boolean enabled) {
        FlagInfo.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Negates isEnabled, so both read the same shared flag.
     */
    public static boolean isDisabled() {
        return !FlagInfo.isEnabled();
    }
}
