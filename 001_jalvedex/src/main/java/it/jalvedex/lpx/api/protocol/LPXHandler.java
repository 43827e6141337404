package it.jalvedex.lpx.api.protocol;

import io.netty.channel.ChannelPipeline;

/**
 * A handler that a player's connection pipeline gets while the player is injected.
 */
public interface LPXHandler {
    void inject(ChannelPipeline pipeline);

    void uninject(ChannelPipeline pipeline);
}
