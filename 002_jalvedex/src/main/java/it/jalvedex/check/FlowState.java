package it.jalvedex.check;

/**
 * Obfuscator flow-state holder: its statics return the values last set (null, false or 0 before, but readState and active);
 * the obfuscator also uses the class as the element type of its flow arrays.
 */
final class FlowState {
    private static String[] state;
    private static String[] flags;
    private static int[] values;
    private static boolean active = true;
    // Non-zero, as the obfuscator leaves it, so that EditBookPacket reads every page.
    private static int readState = 1;
    private static int writeState;

    private FlowState() {
    }

    static String[] current() {
        return state;
    }

    static void update(String[] value) {
        state = value;
    }

    static void reset(String[] value) {
        state = value;
    }

    static String[] getFlags() {
        return flags;
    }

    static void setFlags(String[] value) {
        flags = value;
    }

    static int[] get() {
        return values;
    }

    static void set(int[] value) {
        values = value;
    }

    static boolean isActive() {
        return active;
    }

    static boolean isInactive() {
        return !active;
    }

    static int readState() {
        return readState;
    }

    static int writeState() {
        return writeState;
    }
}
