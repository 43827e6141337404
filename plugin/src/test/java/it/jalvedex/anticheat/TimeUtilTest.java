package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The clock that the cooldowns (container use, punishment, printer) compare against. */
class TimeUtilTest {
    @Test
    void elapsedSinceCountsTheMillisecondsFromTheGivenTime() {
        long start = System.currentTimeMillis() - 1_000L;

        long elapsed = TimeUtil.elapsedSince(new Object[]{start});

        assertTrue(elapsed >= 1_000L && elapsed < 60_000L, "elapsed " + elapsed);
    }
}
