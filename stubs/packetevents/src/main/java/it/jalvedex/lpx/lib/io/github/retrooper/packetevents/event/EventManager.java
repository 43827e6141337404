// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Holds the registered listeners and hands each event to all of them, in registration order. */
public class EventManager {

    private static final Logger LOGGER = Logger.getLogger("PacketEvents");

    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerCommon registerListener(PacketListenerCommon listener) {
        listeners.add(listener);
        return listener;
    }

    public void unregisterAllListeners() {
        listeners.clear();
    }

    /** Calls every listener; an exception in one listener is logged and does not stop the others. */
    public void callEvent(PacketEvent event) {
        for (PacketListenerCommon listener : listeners) {
            try {
                event.call(listener);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "A packet listener failed on " + event.getClass().getSimpleName(), e);
            }
        }
    }
}
