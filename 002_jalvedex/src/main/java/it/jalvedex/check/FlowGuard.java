package it.jalvedex.check;

/** Obfuscator flow-state holder: returns the values last set (null before). */
final class FlowGuard {
    // Set, as the obfuscator leaves them, so that the callers take their plain path.
    private static FlowState[] flags = new FlowState[0];
    private static FlowToken[] tokens;
    private static String token = "";
    private static String[] state;

    private FlowGuard() {
    }

    static FlowState[] flags() {
        return flags;
    }

    static FlowToken[] current() {
        return tokens;
    }

    static String token() {
        return token;
    }

    static String[] state() {
        return state;
    }

    static String[] getState() {
        return state;
    }

    static void trip(String[] value) {
        state = value;
    }
}
