// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server;

/** Knows the version of the running server. */
public interface ServerManager {

    ServerVersion getVersion();
}
