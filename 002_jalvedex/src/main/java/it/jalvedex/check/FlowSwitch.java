package it.jalvedex.check;

/** Obfuscator flow-state holder: returns the flag last set (on before). */
final class FlowSwitch {
    // On, as the obfuscator leaves it, so that DataIndexView compares names.
    private static boolean on = true;

    private FlowSwitch() {
    }

    static boolean isOn() {
        return on;
    }

    static void set(boolean value) {
        on = value;
    }
}
