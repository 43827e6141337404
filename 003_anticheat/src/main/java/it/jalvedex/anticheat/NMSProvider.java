/*
 * get delegates to createNMS, which ignores its argument and builds a new Nms116R3Adapter on every
 * call.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.server.NMS;
import it.jalvedex.lpx.api.server.NMSSupplier;

public class NMSProvider implements NMSSupplier {

    @Override
    public Object get() {
        return createNMS(new Object[]{});
    }

    public NMS createNMS(Object[] params) {
        return new Nms116R3Adapter();
    }

}
