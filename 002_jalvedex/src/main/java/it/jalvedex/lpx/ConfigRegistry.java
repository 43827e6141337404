package it.jalvedex.lpx;

/** Obfuscator flow-state holder: returns the array last reported (null before). */
final class ConfigRegistry {
    private static String[] config;

    private ConfigRegistry() {
    }

    static String[] getConfig() {
        return config;
    }

    static void reportError(String[] value) {
        config = value;
    }

    static void notifyState(String[] value) {
        config = value;
    }
}
