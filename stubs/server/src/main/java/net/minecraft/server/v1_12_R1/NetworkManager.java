// Stand-in for the Minecraft server's internals (host, 1.12 R1): only what the plugin calls.
package net.minecraft.server.v1_12_R1;

import io.netty.channel.Channel;

public class NetworkManager {

    public Channel channel;
}
