/*
 * Supplier whose get calls createNms, which returns a new NMSBridge1_19R3 each time and ignores
 * its argument array.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.server.NMS;
import it.jalvedex.lpx.api.server.NMSSupplier;

public class PageNmsSupplier implements NMSSupplier {

    public NMS createNms(Object[] c) {
        
        return new NMSBridge1_19R3();
    }

    @Override
    public Object get() {
        
        return this.createNms(new Object[0]);
    }

}
