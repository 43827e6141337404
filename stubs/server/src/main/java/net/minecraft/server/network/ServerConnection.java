// Stand-in for the Minecraft server's internals (host, 1.17 and later): only what the plugin calls.
package net.minecraft.server.network;

import io.netty.channel.ChannelFuture;

import java.util.List;

public class ServerConnection {

    // The futures of the channels the server listens on.
    public final List<ChannelFuture> f;

    public ServerConnection(List<ChannelFuture> listening) {
        this.f = listening;
    }
}
