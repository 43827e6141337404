/*
 * Detects bursts: callers add amounts to a counter, and once the running total exceeds maxCounter
 * before interval milliseconds have passed since the window began, increment reports true and
 * starts a new window. A window that has already expired is reset before the amount is added, so
 * stale counts never carry over. The single-argument constructor uses a default interval decrypted
 * once in the static initializer.
 */
package it.jalvedex.lpx.api.check;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IntervalCounter {
    protected double counter;
    protected final long maxCounter;
    protected final long interval;
    protected long startTime = System.currentTimeMillis();
    private static final long defaultInterval;

    public IntervalCounter(long maxCounter, long interval) {
        this.maxCounter = maxCounter;
        this.interval = interval;
    }

    public IntervalCounter(long maxCounter) {
        this(maxCounter, defaultInterval);
    }

    public boolean increment() {
        return this.increment(1.0);
    }

    public boolean increment(double toAdd) {
        boolean notify;
        // A negative maxCounter disables counting entirely: nothing is added and false is always
        // returned.
        if (this.maxCounter < 0L) {
            return false;
        }
        notify = System.currentTimeMillis() - this.startTime >= this.interval;
        if (notify) {
            this.reset();
        }
        this.counter += toAdd;
        // Strictly greater: with maxCounter 3, four increments of 1 inside one window give 1, 2,
        // 3, 4, and only the fourth returns true and clears the counter.
        notify = this.counter > (double) this.maxCounter;
        if (notify) {
            this.reset();
        }
        return notify;
    }

    protected void reset() {
        this.counter = 0.0;
        this.startTime = System.currentTimeMillis();
    }

    public long getInterval() {
        return this.interval;
    }

    public double getValue() {
        return this.counter;
    }

    public long getMaxCounter() {
        return this.maxCounter;
    }

    public long getStartTime() {
        return this.startTime;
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
                // Shifting left by i bytes then unsigned right by 56 isolates byte i, most
                // significant first, so the key bytes are the long in big-endian order.
                keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; with NoPadding the single 8-byte block decrypts to
            // exactly 8 bytes, which are packed back into a long big-endian below.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            long encrypted = -4771839428809003150L;
            byte[] decrypted = cipher.doFinal(new byte[]{(byte) (encrypted >>> 56), (byte) (encrypted >>> 48), (byte) (encrypted >>> 40), (byte) (encrypted >>> 32), (byte) (encrypted >>> 24), (byte) (encrypted >>> 16), (byte) (encrypted >>> 8), (byte) encrypted});
            defaultInterval = (decrypted[0] & 0xFFL) << 56 | (decrypted[1] & 0xFFL) << 48 | (decrypted[2] & 0xFFL) << 40 | (decrypted[3] & 0xFFL) << 32 | (decrypted[4] & 0xFFL) << 24 | (decrypted[5] & 0xFFL) << 16 | (decrypted[6] & 0xFFL) << 8 | decrypted[7] & 0xFFL;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
