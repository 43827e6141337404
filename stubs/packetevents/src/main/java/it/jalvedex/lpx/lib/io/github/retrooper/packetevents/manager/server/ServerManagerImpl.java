// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server;

import org.bukkit.Bukkit;

/** Knows the version of the running server from Bukkit's version string. */
public class ServerManagerImpl implements ServerManager {

    private volatile ServerVersion version;

    /**
     * The running server's version, read once from Bukkit's version string (for example
     * "1.20.4-R0.1-SNAPSHOT"); the newest known version when no server is running.
     */
    @Override
    public ServerVersion getVersion() {
        ServerVersion current = version;
        if (current == null) {
            current = resolve();
            version = current;
        }
        return current;
    }

    private static ServerVersion resolve() {
        if (Bukkit.getServer() == null) {
            return ServerVersion.getLatest();
        }
        String bukkitVersion = Bukkit.getBukkitVersion();
        if (bukkitVersion == null) {
            return ServerVersion.getLatest();
        }
        int dash = bukkitVersion.indexOf('-');
        return ServerVersion.fromReleaseName(dash < 0 ? bukkitVersion : bukkitVersion.substring(0, dash));
    }
}
