/*
 * Rate counter that accumulates weighted events inside a time window and reports when the total
 * passes a limit. Each increment first opens a new window if the interval since startTime has
 * elapsed, then adds its amount, and when the counter strictly exceeds maxCounter it resets and
 * returns true. The window lengths used by the shorter constructors are final statics produced by
 * DES decryption in the static initializers, so an exception there stops the class from
 * initializing. A negative limit makes plain increments return false without counting.
 */
package it.jalvedex.lpx.api.check;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IntervalCounter {
    /**
     * Trip threshold; the counter must strictly exceed it, and a negative value disables counting
     * in increment(double).
     */
    protected final long maxCounter;
    /**
     * Window length in milliseconds, compared with wall-clock time elapsed since startTime.
     */
    protected final long interval;
    /**
     * Sum added in the current window; a double so that fractional weights can be counted.
     */
    protected double counter;
    /**
     * Wall-clock millis at which the current window began; every reset moves it to now.
     */
    protected long startTime;

    private static final long key;
    private static final long defaultInterval;
    private static final long unkeyedDefaultInterval;

    /**
     * Takes its window length from defaultInterval and stores limit as maxCounter.
     */
    public IntervalCounter(int keyHigh, int keyLow, long limit) {
        long decodedKey = ((long) keyHigh << 32 | ((long) keyLow << 32) >>> 32) ^ key;
        this.startTime = System.currentTimeMillis();
        this.maxCounter = limit;
        this.interval = defaultInterval;
    }

    public IntervalCounter(long limit, long interval) {
        this.startTime = System.currentTimeMillis();
        this.maxCounter = limit;
        this.interval = interval;

    }

    /**
     * Uses unkeyedDefaultInterval as the window length.
     */
    public IntervalCounter(long maxCounter) {
        this(maxCounter, unkeyedDefaultInterval);
    }

    public boolean increment() {
        return this.increment(1.0);
    }

    /**
     * Example with maxCounter 3 and interval 1000: calls at t=0, 100 and 200 bring the counter to
     * 3, which is not above 3, so each returns false. A call at t=300 makes it 4, so the counter
     * resets, a window opens at 300 and the call returns true. A call at t=1400 finds 1100 ms
     * elapsed, resets first, then counts 1.
     */
    public boolean increment(double toAdd) {
        boolean notify;
        if (this.maxCounter < 0L) {
            return false;
        }
        notify = System.currentTimeMillis() - this.startTime >= this.interval;
        if (notify) {
            this.reset();
        }
        this.counter += toAdd;
        // Strict comparison, so reaching exactly maxCounter does not trip.
        notify = this.counter > (double) this.maxCounter;
        if (notify) {
            this.reset();
        }
        return notify;
    }

    /**
     * Passes a value of 1 and a key derived from timeMillis by two XORs to increment(double,
     * long).
     */
    public boolean increment(long timeMillis) {
        timeMillis = timeMillis ^ key;
        long key = timeMillis ^ 0x7925a948c2d9L;
        return this.increment(1, key);
    }

    /**
     * With a FlagInfo table present, the result is kept as -1, 0 or 1 across the steps: a
     * non-negative key rejects a negative limit and compares elapsed time with the interval, and a
     * positive key then rolls the window, adds the value and compares the counter with maxCounter.
     */
    public boolean increment(double value, long key) {
        int[] table = FlagInfo.getTable();

        int result = Long.compare(maxCounter, 0L);
        if (key >= 0 && table != null) {
            if (result < 0) {
                return false;
            }
            result = Long.compare(System.currentTimeMillis() - startTime, this.interval);
        }

        // Starts a new interval once the current one has elapsed, then adds the value
        if (key > 0 && table != null) {
            // Here result still holds the elapsed-versus-interval comparison from the block above.
            if (result >= 0) {
                this.reset();
            }
            counter += value;
            // Three-way form so that the final test, result <= 0, means the limit was not
            // exceeded.
            result = counter > maxCounter ? 1 : counter == maxCounter ? 0 : -1;
        }

        if (table == null) {
            return (result & 1) != 0;
        }
        if (result <= 0) {
            return false;
        }
        this.reset();
        return true;
    }

    /**
     * Shared by both increment paths and by subclasses; it zeroes the counter and restarts the
     * window at the current time.
     */
    protected void reset() {
        this.counter = 0;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * @return The interval of this check
     */
    public long getInterval() {
        return interval;
    }

    /**
     * @return Gets the value of counter
     */
    public double getValue() {
        return counter;
    }

    /**
     * @return The max value of counter
     */
    public long getMaxCounter() {
        return maxCounter;
    }

    /**
     * @return The time of the last reset.
     */
    public long getStartTime() {
        return startTime;
    }

    static {
        try {
            // Assigned first because the DES key below is derived from it by XOR.
            key = 28846777262555L;
            long desKey = key ^ 0x4f3d5cb798c5L;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Packs desKey into 8 bytes big-endian: shifting left by i*8 and then right by 56
            // isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            long encrypted = 5545715631800586848L;
            // The ciphertext is exactly one 8-byte block, as NoPadding requires whole blocks.
            byte[] str = cipher.doFinal(new byte[]{(byte) (encrypted >>> 56), (byte) (encrypted >>> 48),
                    (byte) (encrypted >>> 40), (byte) (encrypted >>> 32), (byte) (encrypted >>> 24),
                    (byte) (encrypted >>> 16), (byte) (encrypted >>> 8), (byte) encrypted});
            // Reassembles the plaintext bytes big-endian into a long; masking with 255 stops sign
            // extension.
            defaultInterval = ((long) str[0] & 255) << 56 | ((long) str[1] & 255) << 48 | ((long) str[2] & 255) << 40 | ((long) str[3] & 255) << 32 | ((long) str[4] & 255) << 24 | ((long) str[5] & 255) << 16 | ((long) str[6] & 255) << 8 | ((long) str[7] & 255);
        } catch (GeneralSecurityException e) {
            // Failure leaves the final statics unassigned, so class initialization is aborted.
            throw new ExceptionInInitializerError(e);
        }
    }

    // The default interval is stored DES-encrypted and decrypted on class load.
    static {
        try {
            long seed = 44694623065418L;
            long keyValue = seed ^ 0x3a211eecab06L;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            long encrypted = -4771839428809003150L;
            byte[] decrypted = cipher.doFinal(new byte[]{(byte) (encrypted >>> 56), (byte) (encrypted >>> 48), (byte) (encrypted >>> 40), (byte) (encrypted >>> 32), (byte) (encrypted >>> 24), (byte) (encrypted >>> 16), (byte) (encrypted >>> 8), (byte) encrypted});
            unkeyedDefaultInterval = (decrypted[0] & 0xFFL) << 56 | (decrypted[1] & 0xFFL) << 48 | (decrypted[2] & 0xFFL) << 40 | (decrypted[3] & 0xFFL) << 32 | (decrypted[4] & 0xFFL) << 24 | (decrypted[5] & 0xFFL) << 16 | (decrypted[6] & 0xFFL) << 8 | decrypted[7] & 0xFFL;
        } catch (Throwable throwable) {
            // Rethrows any throwable unchanged, without wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The cast to T is erased at runtime, so a checked exception propagates as-is; the
     * RuntimeException return type lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
