// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.server;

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

    // The server connection getter is named getServerConnection() in 1.17, ad() in 1.18 R2, ac() in 1.19 R2.
    public Object getServerConnection() {
        return serverConnection;
    }

    public Object ad() {
        return serverConnection;
    }

    public Object ac() {
        return serverConnection;
    }
}
