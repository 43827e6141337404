/*
 * Supplier whose get calls createNms, which returns a new VersionDecoderC each time and ignores
 * its argument array.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.server.NMS;
import it.jalvedex.lpx.api.server.NMSSupplier;

public class ItemNmsSupplier implements NMSSupplier{

    public NMS createNms(Object[] c) {
        
        return new VersionDecoderC();
    }

    @Override
    public Object get() {
        
        return this.createNms(new Object[0]);
    }

}
