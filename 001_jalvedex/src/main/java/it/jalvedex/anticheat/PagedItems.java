/*
 * Pages through an array of ClickableItem, keeping a zero-based page index and a page size. The
 * default page size is read as a big-endian long from DES-decrypted bytes in the static
 * initializer. getFlags slices the current page. isEnabled and isExempt test for the first and
 * last page, and withFlag and withReset use them to move one page back or forward. Several
 * branches depend on ReobfSupport.isActive(), and the traces below assume it returns false.
 */
package it.jalvedex.anticheat;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PagedItems implements CheckContext {
    /**
     * Zero-based current page. withAlert can set it unchecked, so getFlags can then throw.
     */
    private int index;
    private ClickableItem[] items;
    private int pageSize;
    private static final long mask;
    private static final long defaultPageSize;

    // Decrypts the default page size with a DES key derived from the class mask.
    static {
        try {
            mask = 105309962212878L;
            long desKey = mask ^ 0x2d67c098107eL;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            long encodedValue = 9200976674417763932L;
            byte[] decoded = cipher.doFinal(new byte[]{});
            // The first eight decrypted bytes are joined big-endian, with decoded[0] in the top
            // byte.
            defaultPageSize = (decoded[0] & 0xffL) << 56 | (decoded[1] & 0xffL) << 48 | (decoded[2] & 0xffL) << 40 | (decoded[3] & 0xffL) << 32
                    | (decoded[4] & 0xffL) << 24 | (decoded[5] & 0xffL) << 16 | (decoded[6] & 0xffL) << 8 | decoded[7] & 0xffL;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    /**
     * The key argument does not affect the result. Each instance starts with no items, page 0 and
     * the default page size.
     */
    public PagedItems(long key) {
        long decodedKey = key ^ mask;
        items = new ClickableItem[]{};
        pageSize = (int) defaultPageSize;
    }

    @Override
    public ClickableItem[] getFlags(Object[] args) {
        // Arrays.copyOfRange pads past the end with nulls. With 10 items, a page size of 4 and
        // index 2, the slice covers 8–12: items 8 and 9 plus two nulls.
        return Arrays.copyOfRange(items, index * pageSize, (index + 1) * pageSize);
    }

    @Override
    public int size(Object[] args) {
        // Returns the current page index, not an item count.
        return index;
    }

    @Override
    public CheckContext withAlert(Object[] args) {
        index = (int) args[0];
        return this;
    }

    // Whether the current page is the first one.
    @Override
    public boolean isEnabled(Object[] args) {
        long key = (long) args[0];
        boolean active = ReobfSupport.isActive();

        try {
            int value = index;
            // With isActive false, index 0 becomes 1 and any other index becomes 0, so the result
            // is true only on page 0.
            if (!active) value = value == 0 ? 1 : 0;
            return ((value & 1) != 0);
        } catch (RuntimeException e) {
            throw setup3(e);
        }
    }

    // Whether the current page is the last one.
    @Override
    public boolean isExempt(Object[] args) {
        long key = (long) args[0];
        boolean active = ReobfSupport.isActive();

        // With 10 items and a page size of 4, ceil(2.5) gives 3 pages. With no items, pages is 0.
        int pages = (int) Math.ceil((double) items.length / pageSize);

        try {
            int value = index;
            int threshold = active ? 1 : 0;
            if (key >= 0) {
                if (threshold != 0) return (value & 1) != 0;
                // A non-negative key compares against the last page index, which is 2 for 3 pages,
                // so index 2 returns true. A negative key keeps the threshold at 0, so any
                // non-negative index counts as last.
                threshold = pages - 1;
            }
            value = value >= threshold ? 1 : 0;
            return ((value & 1) != 0);
        } catch (RuntimeException e) {
            try {
                throw setup3(e);
            } catch (RuntimeException e1) {
                throw setup3(e1);
            }
        }
    }

    @Override
    public CheckContext withLimit(Object[] args) {
        index = 0;
        return this;
    }

    // Moves to the previous page unless already on the first one.
    @Override
    public CheckContext withFlag(Object[] args) {
        long key = (long) args[0];
        // XOR with a 48-bit constant leaves bit 63 untouched, so the key keeps its sign.
        key = key ^ 0x61f65ae6a804L;
        boolean active = ReobfSupport.isActive();

        try {
            if (active || isEnabled(new Object[]{key})) return this;
            // Runs only when not on page 0, so the index does not go below 0 here.
            index--;
            return this;
        } catch (RuntimeException e) {
            try {
                throw setup3(e);
            } catch (RuntimeException e1) {
                throw setup3(e1);
            }
        }
    }


    // Moves to the next page unless already on the last one.
    @Override
    public CheckContext withReset(Object[] args) {
        long key = (long) args[0];
        // The key keeps its sign here too, so a negative args[0] makes isExempt compare against 0
        // and the page never advances.
        key = key ^ 0x64b9890e1962L;
        boolean active = ReobfSupport.isActive();

        try {
            if (active || isExempt(new Object[]{key})) return this;
            index++;
            return this;
        } catch (RuntimeException e) {
            try {
                throw setup3(e);
            } catch (RuntimeException e1) {
                throw setup3(e1);
            }
        }
    }

    @Override
    public CheckContext withDelay(Object[] args) {
        // Integer division gives the last page index: 9 / 4 = 2 for 10 items. With no items, -1 /
        // 4 truncates to 0.
        index = (items.length - 1) / pageSize;
        return this;
    }


    // Passes each item of the current page to the settings in args[1] until they report visible.
    @Override
    public CheckContext withTimeout(Object[] args) {
        long key = (long) args[0];
        FluentSettings settings = (FluentSettings) args[1];
        long sourceKey = key ^ 0x6fa9cf63c7bbL;
        long visibleKey = key ^ 0x56cca444aedfL;
        long valueKey = key ^ 0x358b1fe7114dL;
        // A partial last page holds trailing nulls, and these are passed as sources like any other
        // item.
        ClickableItem[] pageItems = getFlags(new Object[]{});
        boolean loaded = ReobfSupport.isLoaded();
        int position = 0;

        try {
            while (position < pageItems.length) {
                ClickableItem flag = pageItems[position];
                settings.withValue(new Object[]{valueKey}).withSource(new Object[]{sourceKey, flag});
                // When ReobfSupport.isLoaded() is false, only the first item is passed before the
                // loop ends.
                if (!loaded)
                    break;
                if (key <= 0)
                    continue;
                // Returns at the first item the settings report visible. Otherwise every item on
                // the page is passed.
                if (settings.isVisible(new Object[]{visibleKey}))
                    return this;
                position++;
            }
        } catch (RuntimeException e) {
            try {
                throw setup3(e);
            } catch (RuntimeException e1) {
                try {
                    throw setup3(e1);
                } catch (RuntimeException e2) {
                    throw setup3(e2);
                }
            }
        }
        return this;
    }

    @Override
    public CheckContext withOptions(Object... args) {
        items = (ClickableItem[]) args[0];
        return this;
    }

    @Override
    public CheckContext withLogging(Object[] args) {
        // No check is made, so a size of 0 makes every page empty, and withDelay then divides by
        // zero.
        pageSize = (int) args[0];
        return this;
    }

    private static RuntimeException setup3(RuntimeException a) {
        return a;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
