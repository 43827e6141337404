/*
 * Rejects movement packets whose reported position is not a finite number or lies beyond fixed
 * coordinate bounds. Otherwise it clears the player's automatic printer mode once placements have
 * gone quiet. performCheck unpacks the player, a long key and the packet wrapper, then hands them
 * to checkPosition with the key re-mixed; checkPosition derives the key it passes to
 * handleViolation. A bad coordinate flags all three coordinates and returns DENY before the
 * printer step runs, and every other path returns ALLOW.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.PrinterData;
import it.jalvedex.lpx.api.player.PrinterStatus;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.Location;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

public class FlyingPositionCheck extends AbstractCheck<WrapperPlayClientPlayerFlying> {

    /**
     * Bounds on the absolute coordinate value: X and Z share the horizontal bound, and Y uses the
     * vertical one.
     */
    private static final double MAX_HORIZONTAL = 3.0E7;
    private static final double MAX_VERTICAL = 2.0E7;
    private static final long xorKey = 43618590089317L;

    public FlyingPositionCheck(final ProtocolPlayer player, final CheckOptions options) {
        super(player, options);
    }

    @Override
    public boolean isPreVia() {
        return true;
    }

    @Override
    public CheckResult performCheck(final Object[] array) {
        final ProtocolPlayer player = (ProtocolPlayer) array[0];
        final long key = (Long) array[1];
        final WrapperPlayClientPlayerFlying wrapper = (WrapperPlayClientPlayerFlying) array[2];
        // The argument order changes here: checkPosition expects key, player, wrapper rather than
        // player, key, wrapper.
        return this.checkPosition(new Object[] {key ^ 0x4DEA5D890D1L, player, wrapper});
    }

    public CheckResult checkPosition(final Object[] array) {
        // The incoming key is mixed with the class key; the result derives the key handed to the violation handler
        final long key = xorKey ^ (Long) array[0];
        final ProtocolPlayer player = (ProtocolPlayer) array[1];
        final WrapperPlayClientPlayerFlying wrapper = (WrapperPlayClientPlayerFlying) array[2];

        // Packets that carry no new position skip every check below.
        if (!wrapper.hasPositionChanged()) {
            return CheckResult.ALLOW;
        }

        final Location location = wrapper.getLocation();
        final double locationX = location.getX();
        final double locationY = location.getY();
        final double locationZ = location.getZ();

        // The || short-circuits on the first bad axis, but all three values are still reported in
        // the flags.
        if (this.isOutOfRange(locationX, MAX_HORIZONTAL)
                || this.isOutOfRange(locationY, MAX_VERTICAL)
                || this.isOutOfRange(locationZ, MAX_HORIZONTAL)) {
            this.handleViolation(new Object[] {
                    key ^ 0x61FA3E42B136L,
                    wrapper,
                    new FlagInfo[] {FlagInfo.of("", locationX), FlagInfo.of("", locationY), FlagInfo.of("", locationZ)}
            });
            // Returning DENY here also skips the printer timeout handling for this packet.
            return CheckResult.DENY;
        }

        PrinterData printerData = player.getPrinterData();

        // Only automatic printer mode is timed out; any other status falls straight through to
        // ALLOW.
        if (printerData.getPrinterStatus() == PrinterStatus.AUTOMATIC) {
            printerData = player.getPrinterData();
            final long lastPlace = printerData.getLastPlace();

            // Leave printer mode once the last placement is older than the configured timeout
            if (TimeUtil.elapsedSince(new Object[] {lastPlace}) > ((ProtocolPlayerImpl) player).getLpx(new Object[0])
                    .getConfigHolder(new Object[0]).getDataStore(new Object[0])
                    .getPrinterCheck(new Object[0]).getLimit(new Object[0])) {
                player.getPrinterData().setPrinterMode(false);
            }
        }

        return CheckResult.ALLOW;
    }

    /**
     * True for NaN, for either infinity, or for any value whose magnitude exceeds the bound. For
     * example, with bound 3.0E7, -3.5E7 is out of range and 2.9E7 is not. The explicit NaN test
     * matters because Math.abs(NaN) > n2 is false.
     */
    private boolean isOutOfRange(final double n, final double n2) {
        return Double.isNaN(n) || Double.isInfinite(n) || Math.abs(n) > n2;
    }
}
