package it.jalvedex.anticheat;

/** Obfuscator flow-state holder: set, as the obfuscator leaves it, so that PluginMessageCheck4 takes its real path. */
final class FlowState {
    private static String[] state = new String[0];

    private FlowState() {
    }

    static String[] current() {
        return state;
    }
}
