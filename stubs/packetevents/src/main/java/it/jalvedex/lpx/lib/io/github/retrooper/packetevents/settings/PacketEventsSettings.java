// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.settings;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.TimeStampMode;

/** Library settings; every setter returns this settings object. */
public class PacketEventsSettings {

    private boolean reEncodeByDefault = true;
    private boolean checkForUpdates = true;
    private boolean fullStackTrace;
    private boolean kickOnPacketException;
    private boolean preViaInjection;
    private boolean skipComponentDecoding;
    private TimeStampMode timeStampMode = TimeStampMode.MILLIS;
    private boolean debugEnabled;
    private boolean ignoreFailures;

    public PacketEventsSettings reEncodeByDefault(boolean reEncodeByDefault) {
        this.reEncodeByDefault = reEncodeByDefault;
        return this;
    }

    public PacketEventsSettings checkForUpdates(boolean checkForUpdates) {
        this.checkForUpdates = checkForUpdates;
        return this;
    }

    public PacketEventsSettings fullStackTrace(boolean fullStackTrace) {
        this.fullStackTrace = fullStackTrace;
        return this;
    }

    public PacketEventsSettings kickOnPacketException(boolean kickOnPacketException) {
        this.kickOnPacketException = kickOnPacketException;
        return this;
    }

    public PacketEventsSettings preViaInjection(boolean preViaInjection) {
        this.preViaInjection = preViaInjection;
        return this;
    }

    /** When set, a player whose connection could not be found is let in rather than kicked. */
    public PacketEventsSettings ignoreFailures(boolean ignoreFailures) {
        this.ignoreFailures = ignoreFailures;
        return this;
    }

    /** When set, item stacks are decoded without their data components. */
    public PacketEventsSettings skipComponentDecoding(boolean skipComponentDecoding) {
        this.skipComponentDecoding = skipComponentDecoding;
        return this;
    }

    /** Whether a new packet event starts marked for re-encoding. */
    public boolean isReEncodeByDefault() {
        return reEncodeByDefault;
    }

    /** Whether a bad packet's whole stack trace is printed rather than its message only. */
    public boolean isFullStackTraceEnabled() {
        return fullStackTrace;
    }

    /** Whether a client that sent a bad packet is disconnected. */
    public boolean isKickOnPacketExceptionEnabled() {
        return kickOnPacketException;
    }

    public boolean shouldIgnoreFailures() {
        return ignoreFailures;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /** The clock timed events are stamped with. */
    public TimeStampMode getTimeStampMode() {
        return timeStampMode;
    }
}
