// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.configuration.server;

/**
 * Only the obfuscator's flow flag that the configuration wrappers read and set.
 */
public final class WrapperConfigServerRegistryData {

    private static boolean guardEnabled = true;

    private WrapperConfigServerRegistryData() {
    }

    public static boolean isGuardEnabled() {
        return guardEnabled;
    }

    public static boolean isGuardDisabled() {
        return !guardEnabled;
    }

    public static void setGuardEnabled(boolean enabled) {
        guardEnabled = enabled;
    }
}
