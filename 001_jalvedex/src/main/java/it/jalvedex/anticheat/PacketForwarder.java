/*
 * Relays PacketEvents callbacks to a PacketCheckListener, packing a computed key, the event and a
 * true flag into an Object[] for each call.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketListenerAbstract;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;

public class PacketForwarder extends PacketListenerAbstract {

    private static final long KEY = 9070920732797L;

    private final PacketCheckListener dispatcher;

    public PacketForwarder(PacketCheckListener dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        long key = KEY ^ 0x6F2D7EA9D17DL ^ 0x330157888F5BL;
        dispatcher.handlePacketReceive(new Object[]{key, event, true});
    }

    @Override
    public void onPacketEventExternal(PacketEvent event) {
        long key = KEY ^ 0x404AAE9507F7L ^ 0x779AD7598782L;
        // The positions differ from the receive path: event first, flag second, key last.
        dispatcher.handleExternalEvent(new Object[]{event, true, key});
    }

    /**
     * Returning true asks PacketEvents to run this listener before ViaVersion's handling.
     */
    @Override
    public boolean isPreVia() {
        return true;
    }
}
