/*
 * Holds one current PositionSnapshot in an AtomicReference and a concurrent map of Snapshot
 * handlers keyed by int, read and written through Object[] argument arrays. A static flag is set
 * to disabled when the class loads.
 */
package it.jalvedex.anticheat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

public class StateHolder {
    private final AtomicReference<PositionSnapshot> state;
    private final ConcurrentMap<Integer, Snapshot> handlers;

    public StateHolder(short keyHigh, int keyMiddle, char keyLow) {
        // keyHigh takes bits 48-63, keyMiddle bits 16-47 and keyLow bits 0-15, before the XOR with
        // order.
        long mixedKey = ((long) keyHigh << 48 | (long) keyMiddle << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ order;
        long l = mixedKey ^ 0x694cc23c30ddL;
        // Splits the mixed key into the values of the initial snapshot
        int firstPart = (int) (l >>> 48);
        // The top 16 bits, then bits 32-47, then the low 32 bits become the initial snapshot's
        // values.
        int secondPart = (int) (l << 16 >>> 48);
        int thirdPart = (int) (l << 32 >>> 32);
        this.state = new AtomicReference<PositionSnapshot>(new PositionSnapshot(0, 0.0, (short) firstPart, 0.0, (short) secondPart, thirdPart, 0.0, 0.0));
        this.handlers = new ConcurrentHashMap<>();
    }

    public void putHandler(Object[] args) {
        int check = ((Integer) args[0]);
        Snapshot handler = (Snapshot) args[1];
        // A second put for the same int replaces the earlier handler.
        handlers.put(check, handler);
    }

    public PositionSnapshot getState(Object[] args) {
        return state.get();
    }

    public void setState(Object[] args) {
        PositionSnapshot state = ((PositionSnapshot) args[0]);
        this.state.set(state);
    }

    public Snapshot getHandler(Object[] args) {
        int check = ((Integer) args[0]);
        return handlers.get(check);
    }

    public Map copyHandlers(Object[] args) {
        // Returns a copy, so later puts do not show up in it.
        return new ConcurrentHashMap<Integer, Snapshot>(handlers);
    }

    public static void setDisabled(boolean disabled) {
        StateHolder.disabled = disabled;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    private static boolean disabled = false;

    public static boolean isEnabled() {
        return !isDisabled();
    }

    static {
        // The flag starts false, so after class load isDisabled() returns true until
        // setDisabled(false) is called.
        if (isEnabled()) {
            setDisabled(true);
        }
    }

    private static final long order = 106575171927551L;
}
