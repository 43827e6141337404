package it.jalvedex.check;

/** Obfuscator flow-state holder read by MapBuilder: set, so that its values(...) takes the map it is given. */
final class FlowFlag {
    private static int flag = 1;

    private FlowFlag() {
    }

    static int get() {
        return flag;
    }
}
