/*
 * Holds one check's name, personal options, timeout and flag array, each returned unchanged by a
 * getter that ignores its argument array; the constructor may also update the shared
 * WrappedPacket.packetSerial counter.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.PersonalCheckOptions;
import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

public class CheckData {

    private final String name;
    private final PersonalCheckOptions options;
    private final long timeout;
    private final FlagInfo[] flags;

    /**
     * With key above zero the counter is left alone while enabled is false and raised by one while
     * true; with key zero or below it is overwritten with 1, or 2 when enabled.
     */
    public CheckData(long key, String name, PersonalCheckOptions options, long timeout, FlagInfo[] flags) {
        this.name = name;
        this.options = options;
        this.timeout = timeout;
        this.flags = flags;
        int serial = enabled ? 1 : 0;
        if (key > 0) {
            if (!enabled)
                return;
            serial = WrappedPacket.packetSerial;
        }
        WrappedPacket.packetSerial = serial + 1;
    }

    public String getName(Object[] args) {
        return name;
    }

    public PersonalCheckOptions getOptions(Object[] args) {
        return options;
    }

    public long getTimeout(Object[] args) {
        return timeout;
    }

    public FlagInfo[] getFlags(Object[] args) {
        return flags;
    }

    public static boolean enabled = false;
}
