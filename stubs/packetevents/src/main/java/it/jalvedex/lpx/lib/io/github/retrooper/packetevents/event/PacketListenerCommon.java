// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event;

/** A packet listener; every callback does nothing unless overridden. */
public abstract class PacketListenerCommon {

    // Flag array the obfuscated callers read and replace (br/UH); they take the non-null path as normal.
    private static int[] flags = new int[0];

    public static int[] br() {
        return flags;
    }

    public static void UH(int[] value) {
        flags = value;
    }

    /** Whether the listener wants packets before a protocol translation layer changes them. */
    public boolean isPreVia() {
        return false;
    }

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onPacketSend(PacketSendEvent event) {
    }

    public void onUserDisconnect(UserDisconnectEvent event) {
    }

    public void onPacketEventExternal(PacketEvent event) {
    }
}
