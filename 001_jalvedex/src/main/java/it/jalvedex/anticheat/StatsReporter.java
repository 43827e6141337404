/*
 * Turns per-event-loop packet counters into per-thread snapshots and an aggregate state on the
 * async scheduler. For each loop, report derives its rates, records a PositionSample with that
 * loop's viewer set, and stores a Snapshot under the loop's thread id. With no metrics, it
 * republishes the snapshots already stored. publish sums the snapshots into one PositionSnapshot
 * in the StateHolder and splits the key across its fields.
 */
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
        // The settings store is fetched once and reused for every report.
        this.store = registry.getSettings(new Object[0]);
    }

    public void report(Object[] args) {
        // args[0] is the metrics map and args[1] is the Long key passed along to every sample.
        Map<EventLoop, PacketKeys> metrics = (Map<EventLoop, PacketKeys>) args[0];
        long key = (Long) args[1];
        if (metrics.isEmpty()) {
            scheduleReport(key);
            return;
        }

        FoliaScheduler.getAsyncScheduler().runNow(plugin, task -> {
            List<Snapshot> results = new ArrayList<>();
            metrics.forEach((loop, stats) -> {
                Integer id = registry.getThreadId(new Object[]{loop});
                if (id == null) return;
                // Loops with no thread id or no elapsed time are skipped, which avoids dividing by
                // zero below.
                if (stats.getUpper(new Object[0]) <= 0) return;

                // getUpper is treated as nanoseconds. For example, getKey 2000 over getUpper 2e9
                // gives 1000 per second, and getHash 6e6 over 2000 gives 3000, divided by 1000 to
                // give 3.0.
                double tickRate = stats.getKey(new Object[0]) / (stats.getUpper(new Object[0]) / 1_000_000_000.0);
                double avgLatency = stats.getKey(new Object[0]) > 0
                        ? (double)stats.getHash(new Object[0]) / stats.getKey(new Object[0])
                        : 0.0;
                avgLatency /= 1_000.0;

                double peakMs = stats.getLower(new Object[0]) / 1_000_000.0;
                // With getHash 6e6 and getUpper 2e9, this gives 0.3.
                double utilization = (double)stats.getHash(new Object[0]) / stats.getUpper(new Object[0]) * 100.0;

                registry.getViewerSet(new Object[]{loop}).recordPacket(new Object[]{
                        new PositionSample(
                                tickRate,
                                key,
                                avgLatency,
                                utilization,
                                peakMs,
                                stats.getBits(new Object[0])
                        ), key}
                );

                Snapshot snapshot = new Snapshot(
                        stats.getBits(new Object[0]),
                        tickRate,
                        avgLatency,
                        utilization,
                        key,
                        peakMs
                );
                // Overwrites any earlier snapshot for the same thread id; scheduleReport
                // republishes these stored values.
                store.putHandler(new Object[]{id, snapshot});
                results.add(snapshot);
            });
            publish(results, key);
        });
    }

    private void scheduleReport(long key) {
        FoliaScheduler.getAsyncScheduler().runNow(plugin, task -> {
            // Works on a copy of the stored snapshots.
            List<Snapshot> results = new ArrayList<>(store.copyHandlers(new Object[0]).values());
            publish(results, key);
        });
    }

    private void publish(List<Snapshot> results, long key) {
        if (results.isEmpty()) {
            // The key is split into its top 16 bits, its next 16 bits and its low 32 bits, so
            // 0x0001000200000003 gives 1, 2 and 3.
            store.setState(new Object[]{new PositionSnapshot(
                    Bukkit.getOnlinePlayers().size(),
                    0.0,
                    (short) (key >>> 48),
                    0.0,
                    (short) (key << 16 >>> 48),
                    (int) (key << 32 >>> 32),
                    0.0,
                    0.0
            )});
            return;
        }

        double packetsPerTick = 0.0;
        double totalLoss = 0.0;
        double peakMs = 0.0;
        int uptime = Bukkit.getOnlinePlayers().size();

        // Sums getFirst and getSecond over all snapshots and keeps the largest getFourth.
        for (Snapshot r : results) {
            packetsPerTick += r.getFirst(new Object[0]);
            totalLoss += r.getSecond(new Object[0]);
            if (r.getFourth(new Object[0]) > peakMs) peakMs = r.getFourth(new Object[0]);
        }

        // The sum is divided by the online player count, which can be zero, while the loss is
        // averaged over the snapshot count, which is non-zero here.
        double avgPacketsPerTick = uptime > 0 ? packetsPerTick / uptime : 0.0;
        double avgPacketLoss = totalLoss / results.size();

        store.setState(new Object[]{new PositionSnapshot(
                uptime,
                packetsPerTick,
                (short) (key >>> 48),
                avgPacketsPerTick,
                (short) (key << 16 >>> 48),
                (int) (key << 32 >>> 32),
                avgPacketLoss,
                peakMs
        )});
    }
}
