package it.jalvedex.anticheat;

import io.netty.channel.EventLoop;

import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.folia.FoliaScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class StatsReporter {
    private final Plugin plugin;
    private final EventLoopManager registry;
    private final StateHolder store;

    public StatsReporter(Plugin plugin, EventLoopManager registry) {
        this.plugin = plugin;
        this.registry = registry;
        this.store = registry.getSettings();
    }

    public void collectStats(Map<EventLoop, PacketKeys> metrics) {
        if (metrics.isEmpty()) {
            scheduleReport();
            return;
        }

        FoliaScheduler.getAsyncScheduler().runNow(plugin, task -> {
            List<Snapshot> results = new ArrayList<>();
            metrics.forEach((loop, stats) -> {
                Integer id = registry.getThreadId(loop);
                if (id == null) return;
                if (stats.getUpper() <= 0) return;

                double tickRate = stats.getKey() / (stats.getUpper() / 1_000_000_000.0);
                double avgLatency = stats.getKey() > 0
                        ? (double)stats.getHash() / stats.getKey()
                        : 0.0;
                avgLatency /= 1_000.0;

                double peakMs = stats.getLower() / 1_000_000.0;
                double utilization = (double)stats.getHash() / stats.getUpper() * 100.0;

                registry.getViewerSet(loop).recordPacket(
                        new PositionSample(
                                tickRate,
                                avgLatency,
                                utilization,
                                peakMs,
                                stats.getBits()
                        )
                );

                Snapshot snapshot = new Snapshot(
                        stats.getBits(),
                        tickRate,
                        avgLatency,
                        utilization,
                        peakMs
                );
                store.putHandler(id, snapshot);
                results.add(snapshot);
            });
            publish(results);
        });
    }

    private void scheduleReport() {
        FoliaScheduler.getAsyncScheduler().runNow(plugin, task -> {
            List<Snapshot> results = new ArrayList<>(store.copyHandlers().values());
            publish(results);
        });
    }

    private void publish(List<Snapshot> results) {
        if (results.isEmpty()) {
            store.setState(new PositionSnapshot(
                    Bukkit.getOnlinePlayers().size(),
                    0.0,
                    0.0,
                    0.0,
                    0.0
            ));
            return;
        }

        double packetsPerTick = 0.0;
        double totalLoss = 0.0;
        double peakMs = 0.0;
        int uptime = Bukkit.getOnlinePlayers().size();

        for (Snapshot r : results) {
            packetsPerTick += r.getFirst();
            totalLoss += r.getSecond();
            if (r.getFourth() > peakMs) peakMs = r.getFourth();
        }

        double avgPacketsPerTick = uptime > 0 ? packetsPerTick / uptime : 0.0;
        double avgPacketLoss = totalLoss / results.size();

        store.setState(new PositionSnapshot(
                uptime,
                packetsPerTick,
                avgPacketsPerTick,
                avgPacketLoss,
                peakMs
        ));
    }
}
