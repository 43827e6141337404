// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world;

/**
 * The six block faces; the four horizontal ones also have the game's horizontal index
 * (south 0, west 1, north 2, east 3).
 */
public enum Direction {
    DOWN(-1),
    UP(-1),
    NORTH(2),
    SOUTH(0),
    WEST(1),
    EAST(3);

    private static final Direction[] BY_HORIZONTAL_INDEX = {SOUTH, WEST, NORTH, EAST};

    private final int horizontalIndex;

    Direction(int horizontalIndex) {
        this.horizontalIndex = horizontalIndex;
    }

    public int getHorizontalIndex() {
        return horizontalIndex;
    }

    public static Direction getByHorizontalIndex(int index) {
        return BY_HORIZONTAL_INDEX[Math.floorMod(index, BY_HORIZONTAL_INDEX.length)];
    }
}
