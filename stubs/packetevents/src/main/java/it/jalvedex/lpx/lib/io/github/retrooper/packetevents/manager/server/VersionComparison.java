// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server;

public enum VersionComparison {
    EQUALS,
    NEWER_THAN,
    NEWER_THAN_OR_EQUALS,
    OLDER_THAN,
    OLDER_THAN_OR_EQUALS
}
