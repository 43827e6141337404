// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.login.client;

/**
 * Only the obfuscator's flow marker that WrapperLoginClientLoginStart reads (TY()). It is unset:
 * the login start reads its full body only when the marker is null.
 */
public final class WrapperLoginClientPluginResponse {

    private static String[] flowMarkers;

    private WrapperLoginClientPluginResponse() {
    }

    public static String[] TY() {
        return flowMarkers;
    }
}
