/*
 * Contract for objects carrying a cancelled flag that callers set and query.
 */
package it.jalvedex.check;

public interface Cancellable {

    void setCancelled(boolean cancelled);

    boolean isCancelled();
}
