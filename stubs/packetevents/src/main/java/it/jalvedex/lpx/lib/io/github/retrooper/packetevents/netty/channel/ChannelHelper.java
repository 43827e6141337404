// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.channel;

import io.netty.channel.Channel;

/** Static access to a netty Channel held as an Object. */
public final class ChannelHelper {

    private ChannelHelper() {
    }

    public static boolean isOpen(Object channel) {
        return ((Channel) channel).isOpen();
    }
}
