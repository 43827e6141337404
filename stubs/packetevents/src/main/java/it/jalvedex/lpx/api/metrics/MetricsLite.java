// Stand-in for the usage-statistics client (MetricsLite): keeps the plugin and sends nothing.
package it.jalvedex.lpx.api.metrics;

import org.bukkit.plugin.Plugin;

public class MetricsLite {
    private final Plugin plugin;

    public MetricsLite(Plugin plugin) {
        this.plugin = plugin;
    }
}
