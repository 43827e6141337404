// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

import io.netty.channel.Channel;

public class NetworkManager {

    public Channel channel;

    public NetworkManager(Channel channel) {
        this.channel = channel;
    }
}
