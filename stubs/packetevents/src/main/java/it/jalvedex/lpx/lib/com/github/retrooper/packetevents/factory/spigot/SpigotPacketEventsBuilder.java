// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.com.github.retrooper.packetevents.factory.spigot;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEventsAPI;

import org.bukkit.plugin.Plugin;

/** Builds the library instance for a Bukkit plugin. */
public final class SpigotPacketEventsBuilder {

    private SpigotPacketEventsBuilder() {
    }

    public static PacketEventsAPI build(Plugin plugin) {
        return new PacketEventsAPI(plugin);
    }
}
