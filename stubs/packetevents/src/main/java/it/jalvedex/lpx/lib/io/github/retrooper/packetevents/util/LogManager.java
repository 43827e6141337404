// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEventsAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Writes the library's messages to the API's logger; debug messages only when debug is enabled. */
public class LogManager {

    public void warn(String message) {
        logger().log(Level.WARNING, message);
    }

    public void debug(String message) {
        PacketEventsAPI api = PacketEvents.getAPI();
        if (api != null && api.getSettings().isDebugEnabled()) {
            logger().log(Level.FINE, message);
        }
    }

    private static Logger logger() {
        PacketEventsAPI api = PacketEvents.getAPI();
        return api != null ? api.getLogger() : Logger.getLogger("PacketEvents");
    }
}
