// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.network;

import io.netty.channel.Channel;

public class NetworkManager {

    // The channel field is named k in 1.17, m in 1.18 R2 and 1.19 R2.
    public Channel k;
    public Channel m;
}
