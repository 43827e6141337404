/*
 * Spreads burst detection over several intervals: each elapsed interval closes a period, and a
 * ring of boolean slots, one per period, records whether that period's total exceeded maxCounter.
 * The overridden increment reports true only when closing a period leaves at least maxWarnings
 * flagged slots, after which all slots are cleared. Rollover happens lazily on the first increment
 * after the interval has passed, and that increment's amount counts toward the new period.
 */
package it.jalvedex.lpx.api.check;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RepeatedIntervalCounter
extends IntervalCounter {
    private final boolean[] periodWarnings;
    private final int maxWarnings;
    private int period;
    private static final long defaultPeriods;

    public RepeatedIntervalCounter(int maxCounter, int interval, int maxPeriods, int maxWarnings) {
        super(maxCounter, interval);
        this.maxWarnings = maxWarnings;
        this.periodWarnings = new boolean[maxPeriods];
    }

    public RepeatedIntervalCounter(int maxCounter, int maxPeriods, int maxWarnings) {
        // The statically decrypted value is cast to int and used as the interval argument.
        this(maxCounter, (int) defaultPeriods, maxPeriods, maxWarnings);
    }

    @Override
    public boolean increment(double toAdd) {
        boolean notify = false;
        if (this.maxCounter < 0L) {
            return false;
        }
        // Nothing is compared against maxCounter here; the total is judged only when a later call
        // closes the period.
        if (System.currentTimeMillis() - this.startTime >= this.interval) {
            notify = this.changePeriod();
        }
        this.counter += toAdd;
        return notify;
    }

    private boolean changePeriod() {
        int warning;
        this.startTime = System.currentTimeMillis();
        // Computed before the counter is zeroed below, so it reflects the period being closed.
        boolean sus = this.counter > (double)this.maxCounter;
        // Clear the current slot, which still holds the flag of a full ring ago, wrapping around the ring
        if ((warning = this.period - this.periodWarnings.length) < 0) {
            // period always lies between 0 and length-1, so this yields period itself: with 4
            // slots and period 2, 2-4 = -2, plus 4 = 2.
            warning += this.periodWarnings.length;
        }
        this.periodWarnings[warning] = false;
        if (sus) {
            this.periodWarnings[this.period] = true;
        }
        ++this.period;
        if (this.period > this.periodWarnings.length - 1) {
            this.period = 0;
        }
        this.counter = 0.0;
        // Example with 4 slots and maxWarnings 2: periods 0 and 2 flagged makes this true at the
        // close of period 2; a maxWarnings of zero or less returns true on every rollover.
        if (this.getWarnings() >= this.maxWarnings) {
            this.resetWarnings();
            return true;
        }
        return false;
    }

    public int getPeriod() {
        return this.period;
    }

    public int getWarnings() {
        int warnings = 0;
        for (boolean warning : this.periodWarnings) {
            if (!warning) continue;
            ++warnings;
        }
        return warnings;
    }

    public int getMaxPeriods() {
        return this.periodWarnings.length;
    }

    public int getMaxWarnings() {
        return this.maxWarnings;
    }

    /**
     * Clears flags only; the current period index and counter are left untouched.
     */
    public void resetWarnings() {
        Arrays.fill(this.periodWarnings, false);
    }

    // The default interval is stored DES-encrypted and decrypted on class load.
    static {
        try {
            long seed = 79125307747853L;
            long keyValue = seed ^ 0x1075C0F5193L;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            long encrypted = 8811290926130045068L;
            byte[] decrypted = cipher.doFinal(new byte[]{(byte) (encrypted >>> 56), (byte) (encrypted >>> 48), (byte) (encrypted >>> 40), (byte) (encrypted >>> 32), (byte) (encrypted >>> 24), (byte) (encrypted >>> 16), (byte) (encrypted >>> 8), (byte) encrypted});
            defaultPeriods = (decrypted[0] & 0xFFL) << 56 | (decrypted[1] & 0xFFL) << 48 | (decrypted[2] & 0xFFL) << 40 | (decrypted[3] & 0xFFL) << 32 | (decrypted[4] & 0xFFL) << 24 | (decrypted[5] & 0xFFL) << 16 | (decrypted[6] & 0xFFL) << 8 | decrypted[7] & 0xFFL;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
