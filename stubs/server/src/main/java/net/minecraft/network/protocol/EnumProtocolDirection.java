// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.network.protocol;

public enum EnumProtocolDirection {
    // Serverbound: from the client to the server.
    a
}
