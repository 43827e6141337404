package it.jalvedex.check;

/** Obfuscator flow-state holder: returns the flag last set (false before). */
final class FlowSwitch {
    private static boolean on;

    private FlowSwitch() {
    }

    static boolean isOn() {
        return on;
    }

    static void set(boolean value) {
        on = value;
    }
}
