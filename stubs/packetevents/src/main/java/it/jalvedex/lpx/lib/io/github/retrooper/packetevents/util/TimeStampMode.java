// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util;

/** The clock that stamps events: System.currentTimeMillis or System.nanoTime. */
public enum TimeStampMode {
    MILLIS,
    NANO
}
