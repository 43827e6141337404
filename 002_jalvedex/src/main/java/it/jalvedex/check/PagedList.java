/*
 * Keeps an array of ButtonFactory items and a zero-based page index, and pages through the items
 * in fixed-size pages through the RandomSource2 methods, each of which takes its arguments in an
 * Object array. The page size starts as a value decrypted once in the static block and can be
 * replaced by setPageSize. The item array starts empty until setItems supplies one. Setters and
 * navigation methods return this for chaining. previousPage and nextPage return without moving
 * when FlowState.current() gives null.
 */
package it.jalvedex.check;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PagedList implements RandomSource2 {
    private int pageIndex;
    private ButtonFactory[] items;
    private int pageSize;

    private static final long keyBits = 50580750899591L;
    private static final long keyMask;

    // The default page size is stored DES-encrypted and decrypted once at class load
    static {
        try {
            // The DES key is keyBits XORed with a constant, split big-endian into eight bytes by
            // shifting each wanted byte to the top and then down by 56.
            long key = keyBits ^ 0x36c97d6ddc32L;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (key << i * 8 >>> 56);
            }
            // With a zero IV and a single CBC block, decryption equals plain DES on that block.
            // NoPadding requires the input to be exactly eight bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            long encrypted = 7503235095935811939L;
            byte[] plain = cipher.doFinal(new byte[]{(byte) (encrypted >>> 56), (byte) (encrypted >>> 48),
                    (byte) (encrypted >>> 40), (byte) (encrypted >>> 32), (byte) (encrypted >>> 24),
                    (byte) (encrypted >>> 16), (byte) (encrypted >>> 8), (byte) encrypted});
            // The eight plaintext bytes are joined back big-endian. The constructor keeps only the
            // low 32 bits as the page size.
            keyMask = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40 | (plain[3] & 0xffL) << 32
                    | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16 | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
        } catch (Throwable thrown) {
            // Any failure here escapes class initialization, so the class cannot be loaded.
            throw rethrow(thrown);
        }
    }

    public PagedList(long initializer) {
        initializer = keyBits ^ initializer;
        items = new ButtonFactory[0];
        pageSize = (int) keyMask;
    }

    @Override
    public ButtonFactory[] getPageItems(Object[] o) {
        // Slices one page. With pageSize 10 and pageIndex 1 it copies items 10 to 19. Past the end
        // of items, Arrays.copyOfRange fills with null, so a 15-item array yields five items and
        // five nulls.
        return Arrays.copyOfRange(this.items, pageIndex * pageSize, (pageIndex + 1) * pageSize);
    }

    @Override
    public int getPageIndex(Object[] o) {
        return pageIndex;
    }

    @Override
    public RandomSource2 setPageIndex(Object[] o) {
        // No bounds check is made, and o[0] must be an Integer.
        this.pageIndex = (int) o[0];
        return this;
    }

    @Override
    public boolean isFirstPage(Object[] o) {
        long mask = (long) o[0];
        String[] state = FlowState.current();
        int result = pageIndex;
        if (state != null) {
            result = pageIndex == 0 ? 1 : 0;
        }
        return (result & 1) != 0;
    }

    @Override
    public boolean isLastPage(Object[] o) {
        long mask = (long) o[0];
        String[] state = FlowState.current();
        // Rounds up so a partial page counts: 25 items at size 10 give 3 pages, and the last page
        // is reached when pageIndex is at least 2.
        int pageCount = (int) Math.ceil(items.length / (double) pageSize);
        int result = pageIndex;
        if (state != null) {
            result = pageIndex >= pageCount - 1 ? 1 : 0;
        }
        return (result & 1) != 0;
    }

    @Override
    public RandomSource2 firstPage(Object[] o) {
        pageIndex = 0;
        return this;
    }

    @Override
    public RandomSource2 previousPage(Object[] o) {
        long mask = (long) o[0];
        String[] state = FlowState.current();
        if (state == null) {
            return this;
        }
        // Moves back only when not already on the first page.
        if (!isFirstPage(new Object[]{mask ^ 0x6a650e11fd51L})) pageIndex--;
        return this;
    }

    @Override
    public RandomSource2 nextPage(Object[] o) {
        long mask = (long) o[0];
        String[] state = FlowState.current();
        if (state == null) {
            return this;
        }
        if (!isLastPage(new Object[]{mask ^ 0x4afbe5136cf5L})) pageIndex++;
        return this;
    }

    @Override
    public RandomSource2 lastPage(Object[] o) {
        // Finds the page holding the last item: 25 items at size 10 give 24/10 = 2.
        pageIndex = (items.length - 1) / pageSize;
        return this;
    }

    @Override
    public RandomSource2 forEachOnPage(Object[] o) {
        Command consumer = (Command) o[0];
        long mask = (long) o[1];
        long flag1 = mask ^ 0x6f1cc731455dL;
        long flag2 = mask ^ 0xed885c3ecdbL;
        long flag3 = mask ^ 0x468bcae740f4L;
        String[] state = FlowState.current();
        ButtonFactory[] pageItems = getPageItems(new Object[0]);
        int index = 0;
        while (index < pageItems.length) {
            ButtonFactory item = pageItems[index];
            // Each item is handed to a freshly prepared consumer before any stop check, so the
            // item that makes shouldStop true has still been processed.
            consumer.prepare(new Object[]{flag3}).accept(new Object[]{item, flag2});
            if (state == null) {
                break;
            }
            // A non-positive mask keeps the index where it is
            if (mask <= 0L) {
                continue;
            }
            if (consumer.shouldStop(new Object[]{flag1})) {
                return this;
            }
            index++;
        }
        return this;
    }

    @Override
    public RandomSource2 setItems(Object... o) {
        this.items = (ButtonFactory[]) o[0];
        return this;
    }

    @Override
    public RandomSource2 setPageSize(Object[] o) {
        // Changing the size keeps pageIndex as it is, so the current page may then lie beyond the
        // items.
        pageSize = (int) o[0];
        return this;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked throwable pass without a throws clause. The
        // RuntimeException return type only lets callers write throw rethrow(...) so every path
        // ends in a throw.
        throw (T) thrown;
    }
}
