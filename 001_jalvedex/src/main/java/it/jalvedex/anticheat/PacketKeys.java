/*
 * Holds five values fixed at construction: key, hash, lower and upper as longs and bits as an int,
 * each returned unchanged by its getter, which ignores its array argument. The constructor also
 * packs three narrower arguments into one long with an XOR salt, and calls Bounds.setTag when
 * PacketWrapper.TY() returns null.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class PacketKeys
{
    private final long key;
    private final long hash;
    private final long lower;
    private final long upper;
    private final int  bits;
    
    private static final long xorSalt = 21104348321993L;
    
    public PacketKeys(final long _key, final long _hash, final int _bits0, final long _lower, final long _upper, final int _bits1, final char _bits2, final int _bits3) {
        super();
        // _bits0 fills the top 32 bits, the low 16 bits of _bits1 the next 16 and _bits2 the
        // bottom 16, so 1, 2 and 3 give 0x0000000100020003 before the XOR.
        final long _bits4 = ((long)_bits0 << 32 | (long)_bits1 << 48 >>> 32 | (long)_bits2 << 48 >>> 48) ^ PacketKeys.xorSalt;
        final String tag = Bounds.getTag();
        try {
            this.key = _key;
            this.hash = _hash;
            this.lower = _lower;
            this.upper = _upper;
            this.bits = _bits3;
            if (PacketWrapper.TY() == null) {
                Bounds.setTag("");
            }
        }
        catch (RuntimeException ex) {
            throw unwrapException(ex);
        }
    }
    
    public long getKey(final Object[] array) {
        return this.key;
    }
    
    public long getHash(final Object[] array) {
        return this.hash;
    }
    
    public long getLower(final Object[] array) {
        return this.lower;
    }
    
    public long getUpper(final Object[] array) {
        return this.upper;
    }
    
    public int getBits(final Object[] array) {
        return this.bits;
    }
    
    private static RuntimeException unwrapException(final RuntimeException ex) {
        return ex;
    }
}
