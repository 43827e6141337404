// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

public class MinecraftServer {

    private static MinecraftServer server;

    private final Object serverConnection;

    public MinecraftServer(Object serverConnection) {
        this.serverConnection = serverConnection;
        server = this;
    }

    public static MinecraftServer getServer() {
        return server;
    }

    public Object getServerConnection() {
        return serverConnection;
    }
}
