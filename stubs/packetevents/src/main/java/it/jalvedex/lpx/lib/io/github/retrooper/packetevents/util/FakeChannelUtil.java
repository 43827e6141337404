// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util;

import io.netty.channel.Channel;

/** Tells connections of real clients from the stand-in channels some plugins give their fake players. */
public final class FakeChannelUtil {

    private FakeChannelUtil() {
    }

    /** True when the object is not a netty channel or no client is connected through it (no remote address). */
    public static boolean isFakeChannel(Object channel) {
        return !(channel instanceof Channel) || ((Channel) channel).remoteAddress() == null;
    }
}
