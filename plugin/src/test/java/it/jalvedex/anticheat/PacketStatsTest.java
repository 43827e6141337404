package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The per-event-loop packet counters that the lag sampler reads once per interval. */
class PacketStatsTest {
    private static final long KEY = 0x662738B2277DL;

    @Test
    void snapshotGivesCountTotalAndLargestSinceTheLastSnapshotThenStartsAgain() {
        PacketStats stats = new PacketStats();
        stats.record(new Object[]{10L});
        stats.record(new Object[]{30L});
        stats.record(new Object[]{20L});

        PacketKeys first = stats.snapshot(new Object[]{1_000_000_000L, KEY});
        assertEquals(3, first.getKey(new Object[0]));
        assertEquals(60, first.getHash(new Object[0]));
        assertEquals(30, first.getLower(new Object[0]));
        assertEquals(1_000_000_000L, first.getUpper(new Object[0]));

        PacketKeys second = stats.snapshot(new Object[]{500L, KEY});
        assertEquals(0, second.getKey(new Object[0]));
        assertEquals(0, second.getHash(new Object[0]));
        assertEquals(0, second.getLower(new Object[0]));
    }

    @Test
    void snapshotCountsThePlayersStillTrackedOnTheLoop() {
        PacketStats stats = new PacketStats();
        UUID stays = UUID.randomUUID();
        UUID leaves = UUID.randomUUID();
        stats.track(new Object[]{stays});
        stats.track(new Object[]{leaves});
        stats.track(new Object[]{stays});
        stats.untrack(new Object[]{leaves});

        assertEquals(1, stats.snapshot(new Object[]{1L, KEY}).getBits(new Object[0]));
    }
}
