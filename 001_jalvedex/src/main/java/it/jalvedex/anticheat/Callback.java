package it.jalvedex.anticheat;

/**
 * Callback that receives its arguments packed in an array.
 */
public interface Callback {
    /**
     * Arguments arrive positionally in p1, so callers and implementers must agree on their order.
     */
    void accept(Object[] p1);
}
