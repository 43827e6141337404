/*
 * Holds the outcome of a filter step as a bit mask paired with a FilterType. Two shared constants
 * cover the fully filtered and pass-through cases, each with its own empty BitSet. The public
 * constructor builds partially filtered results around a BitSet that the caller supplies.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.BitSet;

/**
 * This class will represent a result instance of the filter process
 */
public class FilterMask {
	private final BitSet mask;
	private final FilterType type;
	private static final long seed = 13326819557927L;

	private FilterMask(BitSet mask, FilterType type)
	{
		this.type = type;
		this.mask = mask;
	}

	/**
	 * Always tags the result PARTIALLY_FILTERED and keeps the given BitSet itself, so later
	 * changes the caller makes to it show through getMask.
	 */
	public FilterMask(BitSet mask){
        final long currentSeed = seed ^ 0x6FE8FA11C571L;
        final String prev = StringGuard.token();
        this.type = FilterType.PARTIALLY_FILTERED;
        try{

            this.mask = mask;
            if (prev != null) PacketWrapper.setState(new String[4]);
        }
        catch (CheckException2 caught) {throw unwrap(caught);}
    }
	public static final FilterMask fullyFiltered = new FilterMask(new BitSet(0), FilterType.FULLY_FILTERED);
	public static final FilterMask passThrough = new FilterMask(new BitSet(0),FilterType.PASS_THROUGH);

	public BitSet getMask() {


		return mask;

	}

	public FilterType getType() {

		return type;

	}
    private static CheckException2 unwrap(CheckException2 token) {
        return token; }
}
