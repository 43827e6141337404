/*
 * Supplies an NMS instance: each get call builds a new Nms18Adapter, and createNms ignores its
 * argument array.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.server.NMS;
import it.jalvedex.lpx.api.server.NMSSupplier;

public class NMSProvider2 implements NMSSupplier {

    public NMS createNms(Object[] objects) {
        return new Nms18Adapter();
    }

    @Override
    public Object get() {
        return createNms(new Object[0]);
    }
}
