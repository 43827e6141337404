// Stand-in for the Minecraft server's internals (host, 1.12 R1): only what the plugin calls.
package net.minecraft.server.v1_12_R1;

public class MinecraftServer {

    private static MinecraftServer server;

    private Object serverConnection;

    public static MinecraftServer getServer() {
        return server;
    }

    public Object getServerConnection() {
        return serverConnection;
    }
}
