/*
 * Immutable integer point with value equality and a hash, built directly or from an Object[] pair.
 * equals compares coordinates only while SectionSettings.isNormalMode() is true. The hash
 * multiplier HASH_MIX is not a literal: it is decrypted from one 8-byte DES block when the class
 * initializes, and a failure there stops the class from loading.
 */
package it.jalvedex.anticheat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Simple 2D grid point.
 */
public class GridPoint {
    private final int x;
    private final int y;

    private final String label="";

    public GridPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
    /**
     * args[0] and args[1] must be Integer. Anything else throws ClassCastException, and null
     * throws NullPointerException on unboxing.
     */
    public static GridPoint of(Object[] args) {
        int x=(int)args[0];
        int y=(int)args[1];
        return new GridPoint(x, y);
    }
    @Override
    public boolean equals(Object obj) {
        if (!SectionSettings.isNormalMode()) {
            // Without the flag the class object itself is cast, which always fails
            Object classObject = getClass();
            GridPoint self = (GridPoint) classObject;
            return self == this;
        }
        if (this == obj) return true;
        // Compares exact classes, so a subclass instance is never equal to a GridPoint.
        if (obj == null || getClass() != obj.getClass()) return false;
        GridPoint that = (GridPoint) obj;
        return x == that.x && y == that.y;
    }

    @Override
    public int hashCode() {
        long key = (long) (SEED ^ 0x6c14e0bacf64L);
        // The int product wraps on overflow. Points equal under equals share x and y, so they get
        // the same hash.
        return x * (int) HASH_MIX + y;
    }

    /**
     * The argument is ignored; callers may pass any array or null.
     */
    public int getX(Object[] args) {
        return x;
    }


    public int getY(Object[] args) {
        return y;
    }

    /**
     * SEED feeds the key derivation and HASH_MIX is the hash multiplier. Both are set once in the
     * static block.
     */
    private static final long SEED, HASH_MIX;

    private static RuntimeException unwrap(RuntimeException w) {
        return w;
    }

    /**
     * The unchecked cast lets a checked throwable escape the static initializer without a throws
     * clause.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable w) throws T {
        throw( T)w;
    }

    static {
        try {
            SEED= 31453452478477L;
            long key = SEED ^ 0x25fea4a7033bL;
            final Cipher c;
            // With NoPadding the output is as long as the input, and the input must be a multiple
            // of 8 bytes. Exactly 8 output bytes are read below.
            Cipher cipher = c = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] secretKey = new byte[8];
            secretKey[0] = (byte)(key >>> 56);
            for(int kk=1;kk < 8;++kk) secretKey[kk] = (byte)(key << kk*8 >>> 56);
            DESKeySpec keySpec = new DESKeySpec(secretKey);
            SecretKey key2 = skf.generateSecret(keySpec);
            IvParameterSpec vp = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key2, vp);
            long x = -4137082639784385465L;
            // The multiplier is decrypted from an 8-byte block
            byte[] encryptedBytes = cipher.doFinal(new byte[] {  });
            // Assembles the bytes big-endian, first byte highest. For example, seven 00 bytes
            // followed by 01 give 1.
            long y = (encryptedBytes[0] & 0xFFL) << 56 | (encryptedBytes[1] & 0xFFL) << 48 | (encryptedBytes[2] & 0xFFL) << 40 | (encryptedBytes[3] & 0xFFL) << 32 | (encryptedBytes[4] & 0xFFL) << 24 | (encryptedBytes[5] & 0xFFL) << 16 | (encryptedBytes[6] & 0xFFL) << 8 | (encryptedBytes[7] & 0xFFL);
            HASH_MIX = y;
        } catch (Throwable t) { throw rethrowUnchecked(t); }
    }
}
