/*
 * Holds one check's name, options, timeout and flag infos, exposed through getters that ignore
 * their Object[] argument. A static ready flag is set true during class initialization, so a
 * constructor call sees isPending() as false unless setReady(false) was called earlier.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.PersonalCheckOptions;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

public class CheckSettings {

    private final String name;
    private final PersonalCheckOptions options;
    private final long timeoutMillis;
    private final FlagInfo[] flagInfos;

    /**
     * Static and unsynchronized, so it is shared by every instance and every thread.
     */
    private static boolean ready=false;

    static {
        // Runs before any constructor, so the flag starts out true.
        if(!isReady())
            setReady(true);
    }

    private static final long SEED;

    /**
     * flagInfos and options are stored by reference, not copied.
     */
    public CheckSettings(String name, long type, PersonalCheckOptions options, long timeoutMillis, FlagInfo[] flagInfos) {
        type=SEED^type;
        // Read before the fields are assigned. The call at the end depends only on this value.
        boolean pending=isPending();
        this.name = name;
        this.options = options;
        this.timeoutMillis = timeoutMillis;
        this.flagInfos = flagInfos;
        if(pending) PacketWrapper.JJ(new String[1]);
    }

    public String getName(Object[] args) {
        return name;
    }

    public PersonalCheckOptions getOptions(Object[] args) {
        return options;
    }

    public long getTimeoutMillis(Object[] args) {
        return timeoutMillis;
    }

    public FlagInfo[] getFlagInfos(Object[] args) {
        return flagInfos;
    }

    public static void setReady(boolean ready) {
        CheckSettings.ready = ready;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isPending() {
        return !(isReady());
    }

    private static RuntimeException unwrap(RuntimeException w) {
        return w;
    }

    static {
        SEED= 77306113127177L;

    }
}
