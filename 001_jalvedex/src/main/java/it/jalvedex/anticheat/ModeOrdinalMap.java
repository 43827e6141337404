/*
 * Fills a lookup table indexed by PacketWrappers ordinal: NONE maps to 1, SMART to 2, ALL to 3 and
 * CREATIVE to 4, and any other constant stays 0.
 */
package it.jalvedex.anticheat;

class ModeOrdinalMap {

	static final int[] $SwitchMap$it$jalvedex$lpx$PacketWrappers = new int[PacketWrappers.values().length];

	static {
		// Each assignment sits in its own try block, so a constant missing at runtime skips only
		// its own entry and the rest are still filled.
		try {
			$SwitchMap$it$jalvedex$lpx$PacketWrappers[PacketWrappers.NONE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$it$jalvedex$lpx$PacketWrappers[PacketWrappers.SMART.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$it$jalvedex$lpx$PacketWrappers[PacketWrappers.ALL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$it$jalvedex$lpx$PacketWrappers[PacketWrappers.CREATIVE.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
	}
}
