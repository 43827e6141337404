/*
 * Accumulates, across threads, a count, a running total and a maximum of the values passed to
 * record, and keeps a concurrent set of tracked UUIDs. snapshot drains the three accumulators into
 * a PacketKeys, together with bit fields split from a derived key and the current set size.
 * snapshot never clears the set.
 */
package it.jalvedex.anticheat;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Tracks recorded counts, totals and maximums plus a set of UUIDs.
 * Thread-safe using LongAdder.
 */
public class PacketStats {

    private final LongAdder packetCount;
    private final LongAdder byteCount;
    private final AtomicLong maxPacketSize;
    /**
     * Concurrent key set: adding a duplicate UUID stores it once, and removing an absent one does
     * nothing.
     */
    private final Set<UUID> uuids = ConcurrentHashMap.newKeySet();
    private static final long seed = 70179288379093L;

    public PacketStats() {
        this.packetCount = new LongAdder();
        this.byteCount = new LongAdder();
        this.maxPacketSize = new AtomicLong(0);
    }

    /**
     * Record a value.
     *
     * @param proxyArgs the value to record
     */
    public void record(Object[] proxyArgs) {
        final long packetSize = (long) proxyArgs[0];
        packetCount.increment();
        byteCount.add(packetSize);
        // accumulateAndGet updates atomically, so concurrent calls keep the largest value. Because
        // it starts at 0, negative values never become the maximum.
        maxPacketSize.accumulateAndGet(packetSize, Math::max);
    }

    /**
     * Get a snapshot of current statistics and reset counters.
     *
     * @return packet keys snapshot
     */
    public PacketKeys snapshot(Object[] proxyArgs) {
        final long seedKey =  (long) proxyArgs[0];
        final long kEy = seed ^ (long) proxyArgs[1];

        final long kEy2 = kEy ^ (long)( 0x3333db30d234L);
        int shortPart = (int) (kEy2 >>> 32);
        // Splits kEy2 by bit ranges: for 0x1111222233334444, shortPart is 0x11112222, bytePart is
        // 0x3333 and charPart is 0x4444.
        int bytePart = (int) (kEy2 << 32 >>> 48);
        char charPart = (char) (kEy2 << 48 >>> 48);

        // Each total is read and reset on its own, so a concurrent record can land in this
        // snapshot's packet count but in the next snapshot's byte total.
        long packets = packetCount.sumThenReset();
        long bytes = byteCount.sumThenReset();
        long maxSize = maxPacketSize.getAndSet(0);

        return new PacketKeys(packets, bytes, shortPart, maxSize, seedKey, bytePart, charPart, uuids.size());
    }

    public void track(Object[] proxyArgs) {
        final UUID uuid = (UUID) proxyArgs[0];
        uuids.add(uuid);
    }
    public void untrack(Object[] proxyArgs) {
        final UUID uuid = (UUID) proxyArgs[0];
        uuids.remove(uuid);
    }
    public int size(Object[] proxyArgs) {
        // The argument array is ignored.
        return uuids.size();
    }
}
