// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents;

/** Holds the library instance the plugin built. */
public final class PacketEvents {

    private static PacketEventsAPI api;

    private PacketEvents() {
    }

    public static void setAPI(PacketEventsAPI api) {
        PacketEvents.api = api;
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }
}
