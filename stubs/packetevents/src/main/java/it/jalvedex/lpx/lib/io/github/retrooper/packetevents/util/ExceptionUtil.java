// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util;

/** Looks through a chain of causes. */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /** Whether the throwable or one of its causes is of the given type. */
    public static boolean isException(Throwable throwable, Class<? extends Throwable> type) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (type.isInstance(current)) {
                return true;
            }
            if (current.getCause() == current) {
                break;
            }
        }
        return false;
    }
}
