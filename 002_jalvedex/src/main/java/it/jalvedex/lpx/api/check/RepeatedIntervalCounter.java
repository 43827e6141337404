/*
 * Builds on the window counter a ring of per-period flags. When a window has elapsed, the next
 * increment marks the window that just ended if its counter exceeded maxCounter, then starts
 * counting afresh. It returns true only when the number of marked slots reaches maxWarnings, and
 * then clears them all. Going over the limit mid-window never trips by itself. The decrypted
 * statics supply window lengths for the shorter constructors.
 */
package it.jalvedex.lpx.api.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RepeatedIntervalCounter extends IntervalCounter {
    /**
     * Number of flagged periods that trips; with 0 every period change returns true.
     */
    private final int maxWarnings;
    /**
     * Its length is the number of periods in the ring, fixed at construction, and must be at least
     * 1 because changePeriod indexes it directly.
     */
    private final boolean[] periodWarnings;

    /**
     * Slot of the current window, always kept between 0 and the ring length minus 1.
     */
    private int period;

    private static final long key2;
    private static final long maxPeriods;
    private static final long defaultPeriods;

    /**
     * Sizes the ring to periods; when PacketWrapper has a state, it also installs a fresh
     * two-element table in FlagInfo, which is static state shared with every counter.
     */
    public RepeatedIntervalCounter(int limit, int keyHigh, byte keyMiddle, int interval, int periods, int maxWarnings, int keyLow) {
        super(limit, interval);
        long decodedKey = ((long) keyHigh << 32 | ((long) keyMiddle << 56) >>> 32 | ((long) keyLow << 40) >>> 40) ^ key2;
        int[] table = FlagInfo.getTable();

        this.maxWarnings = maxWarnings;
        this.periodWarnings = new boolean[periods];

        if (PacketWrapper.getState() != null) {
            FlagInfo.setTable(new int[2]);
        }
    }

    /**
     * Splits the key derived from timeMillis into a high int, a middle byte and a low 24 bits, and
     * uses maxPeriods as the window length.
     */
    public RepeatedIntervalCounter(int limit, int periods, int maxWarnings, long timeMillis) {
        this(limit,
                (int) (((timeMillis ^ key2) ^ 0x3f9bf2a22c06L) >>> 32),
                (byte) (int) (((timeMillis ^ key2) ^ 0x3f9bf2a22c06L) << 32 >>> 56),
                (int) maxPeriods,
                periods,
                maxWarnings,
                (int) (((timeMillis ^ key2) ^ 0x3f9bf2a22c06L) << 40 >>> 40));
    }

    public RepeatedIntervalCounter(int maxCounter, int interval, int maxPeriods, int maxWarnings) {
        super(maxCounter, interval);
        this.maxWarnings = maxWarnings;
        this.periodWarnings = new boolean[maxPeriods];
    }

    public RepeatedIntervalCounter(int maxCounter, int maxPeriods, int maxWarnings) {
        // defaultPeriods becomes the window length, while this constructor's maxPeriods argument
        // sizes the ring.
        this(maxCounter, (int) defaultPeriods, maxPeriods, maxWarnings);
    }

    @Override
    public boolean increment(double toAdd) {
        boolean notify = false;
        if (this.maxCounter < 0L) {
            return false;
        }
        // Example with maxCounter 5, a ring of 3 and maxWarnings 2: windows totalling 7, 2 and 6
        // flag slots 0 and 2. When the third window closes, the count reaches 2, the flags are
        // cleared and the call returns true.
        if (System.currentTimeMillis() - this.startTime >= this.interval) {
            notify = this.changePeriod();
        }
        // Added after the period change, so the event that triggered it counts toward the new
        // window.
        this.counter += toAdd;
        return notify;
    }

    private boolean changePeriod() {
        int warning;
        this.startTime = System.currentTimeMillis();
        boolean sus = this.counter > (double)this.maxCounter;
        // Clear the current slot, which still holds the flag of a full ring ago, wrapping around the ring
        if ((warning = this.period - this.periodWarnings.length) < 0) {
            // Because period is always below the length, this yields period itself: period 1 with
            // length 3 gives -2 + 3 = 1.
            warning += this.periodWarnings.length;
        }
        this.periodWarnings[warning] = false;
        if (sus) {
            this.periodWarnings[this.period] = true;
        }
        ++this.period;
        // Wraps back to slot 0 after the last slot.
        if (this.period > this.periodWarnings.length - 1) {
            this.period = 0;
        }
        // Unlike reset, startTime was already moved at the top of this method.
        this.counter = 0.0;
        if (this.getWarnings() >= this.maxWarnings) {
            this.resetWarnings();
            return true;
        }
        return false;
    }

    /**
     * With a table present, it follows the same path as increment(double) but rolls the period
     * through changePeriod(long), using a key derived from time.
     */
    @Override
    public boolean increment(double value, long time) {
        long key = time ^ 0x85baebc0a96L;

        int[] table = FlagInfo.getTable();
        if (table != null && maxCounter < 0) {
            return false;
        }

        // Three-way comparison where 0 or 1 means the window has fully elapsed.
        int intervalState = Long.compare(System.currentTimeMillis() - startTime, this.interval);
        if (table == null) {
            return (intervalState & 1) != 0;
        }

        boolean isIntervalReached = false;
        if (intervalState >= 0) {
            isIntervalReached = this.changePeriod(key);
        }
        counter += value;
        return isIntervalReached;

    }

    /**
     * Performs the same ring update as changePeriod(), but only when the decoded time is
     * non-negative and a FlagInfo table exists.
     */
    private boolean changePeriod(long time) {
        time = time ^ key2;
        long key3 = time ^ 0x194677b4877cL;
        int[] table = FlagInfo.getTable();
        // Starts the next period
        this.startTime = System.currentTimeMillis();

        int current = counter > maxCounter ? 1 : counter == maxCounter ? 0 : -1;
        if (table != null) {
            // Index of the period that gets cleared
            current = this.period - periodWarnings.length;
        }

        // Starts as the last slot index; within the guarded block it becomes maxWarnings before
        // the final comparison.
        int threshold = periodWarnings.length - 1;
        if (time >= 0 && table != null) {
            // Handles period index
            if (current < 0) {
                current += periodWarnings.length;
            }
            // The current slot still holds the flag of a full ring ago: it is cleared before this
            // period's flag is set, so an old flag is never counted again.
            periodWarnings[current] = false;
            // Sets this period as "flagged"
            if (counter > maxCounter) {
                periodWarnings[this.period] = true;
            }
            this.period += 1;

            if (period > threshold) {
                period = 0;
            }

            // Resets counter value
            this.counter = 0;

            // Handles warning
            current = getWarnings(key3);
            threshold = maxWarnings;
        }

        if (current >= threshold) {
            resetWarnings();
            return true;
        }
        return false;
    }

    public int getPeriod() {
        return period;
    }

    /**
     * Counts flagged slots while the decoded time is positive and a table exists; if the table is
     * missing, it sets a new PacketWrapper state and stops.
     */
    public int getWarnings(long time) {
        time = key2 ^ time;
        int warnings = 0;
        int[] table = FlagInfo.getTable();

        boolean[] periodWarnings = this.periodWarnings;
        int length = periodWarnings.length;
        int index = 0;

        while (index < length) {
            if (time > 0 && table != null) {
                if (periodWarnings[index]) {
                    ++warnings;
                }

                ++index;
            } else if (time > 0) {
                PacketWrapper.setState(new String[5]);
                break;
            }
        }

        return warnings;
    }

    /**
     * Linear scan over the ring, so its cost grows with the period count.
     */
    public int getWarnings() {
        int warnings = 0;
        for (boolean warning : this.periodWarnings) {
            if (!warning) continue;
            ++warnings;
        }
        return warnings;
    }

    public int getMaxPeriods() {
        return periodWarnings.length;
    }


    public int getMaxWarnings() {
        return maxWarnings;
    }

    /**
     * Clears only the flags; period, counter and startTime stay as they are.
     */
    public void resetWarnings() {
        Arrays.fill(periodWarnings, false);
    }

    static {
        try {
            key2 = 102885010267234L;
            // The DES key is derived from key2, so key2 must be assigned first.
            long desKey = key2 ^ 0x10339005d273L;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            long unit = -5135825558765933619L;
            byte[] output2 = cipher.doFinal(new byte[]{(byte) (unit >>> 56), (byte) (unit >>> 48),
                    (byte) (unit >>> 40), (byte) (unit >>> 32), (byte) (unit >>> 24),
                    (byte) (unit >>> 16), (byte) (unit >>> 8), (byte) unit});
            // Big-endian reassembly of the decrypted block into maxPeriods.
            maxPeriods = ((long) output2[0] & 255) << 56 | ((long) output2[1] & 255) << 48 | ((long) output2[2] & 255) << 40 | ((long) output2[3] & 255) << 32 | ((long) output2[4] & 255) << 24 | ((long) output2[5] & 255) << 16 | ((long) output2[6] & 255) << 8 | ((long) output2[7] & 255);
        } catch (GeneralSecurityException e) {
            // Aborts class initialization and leaves the final statics unset.
            throw new ExceptionInInitializerError(e);
        }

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
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is all zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            long encrypted = 8811290926130045068L;
            byte[] decrypted = cipher.doFinal(new byte[]{(byte) (encrypted >>> 56), (byte) (encrypted >>> 48), (byte) (encrypted >>> 40), (byte) (encrypted >>> 32), (byte) (encrypted >>> 24), (byte) (encrypted >>> 16), (byte) (encrypted >>> 8), (byte) encrypted});
            defaultPeriods = (decrypted[0] & 0xFFL) << 56 | (decrypted[1] & 0xFFL) << 48 | (decrypted[2] & 0xFFL) << 40 | (decrypted[3] & 0xFFL) << 32 | (decrypted[4] & 0xFFL) << 24 | (decrypted[5] & 0xFFL) << 16 | (decrypted[6] & 0xFFL) << 8 | decrypted[7] & 0xFFL;
        } catch (Throwable throwable) {
            // Any throwable, checked or not, propagates without being wrapped.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Erasure makes the cast to T a no-op, so the original exception is thrown as-is.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
