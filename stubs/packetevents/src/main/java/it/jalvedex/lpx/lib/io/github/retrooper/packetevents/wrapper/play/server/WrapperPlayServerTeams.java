// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.server;

/**
 * Only the obfuscator's flow marker that the server wrappers read (getFlags/controlFlags).
 */
public final class WrapperPlayServerTeams {

    private static String[] flowMarkers = new String[0];

    private WrapperPlayServerTeams() {
    }

    public static String[] getFlags() {
        return flowMarkers;
    }

    public static String[] controlFlags() {
        return flowMarkers;
    }
}
