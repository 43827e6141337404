/*
 * Base for packet events that record their creation time and pass themselves to a listener's
 * external handler. The time is in milliseconds or nanoseconds, as set by the PacketEvents API
 * settings. A static String array shared by every subclass decides whether the time is recorded at
 * all.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.CallableEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketListenerCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.TimeStampMode;

public abstract class TimedPacketBase extends PacketEvent implements CallableEvent {
    private static String[] cachedStrings;
    private final long timestamp;

    static {
        // Static fields start null, so on first load this branch is skipped and the array stays
        // null.
        if (getCachedStrings() != null) {
            setCachedStrings(new String[2]);
        }
    }

    public TimedPacketBase() {
        final String[] cached = getCachedStrings();
        TimeStampMode mode = PacketEvents.getAPI().getSettings().getTimeStampMode();

        // A non-null array, set through setCachedStrings, forces a zero timestamp, even though the
        // mode has already been read above.
        if (cached != null) {
            timestamp = 0L;
            return;
        }

        // Modes other than MILLIS and NANO leave the timestamp at zero. NANO values only measure
        // elapsed gaps, not wall-clock time.
        switch (mode) {
            case MILLIS:
                timestamp = System.currentTimeMillis();
                break;
            case NANO:
                timestamp = System.nanoTime();
                break;
            default:
                timestamp = 0L;
        }

    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void callPacketEventExternal(PacketListenerCommon guard) {
        // The listener's onPacketEventExternal receives this event.
        guard.onPacketEventExternal(this);
    }

    public static void setCachedStrings(String[] cachedStrings) {
        TimedPacketBase.cachedStrings = cachedStrings;
    }

    public static String[] getCachedStrings() {
        return cachedStrings;
    }
}
