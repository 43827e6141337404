/*
 * get always yields a new NmsV12 through create, which ignores its argument array.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.server.NMS;
import it.jalvedex.lpx.api.server.NMSSupplier;

public class NmsSupplier implements NMSSupplier {

  public NMS create(Object[] args) {
    return new NmsV12();
  }

  @Override
  public Object get() {
    return create(new Object[] {});
  }
}
