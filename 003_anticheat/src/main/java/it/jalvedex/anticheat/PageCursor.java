/*
 * Pages through a ChainResult array in fixed-size slices, five by default, and keeps the current
 * page index as its only position state. Callers set the array with withPriority and the slice
 * size with withName. They move the page with withArgs, withOptions, withCallback, withFilter and
 * withTimeout. Then withLimit copies the current slice into a Cursor.
 */
package it.jalvedex.anticheat;

import java.util.Arrays;

public class PageCursor implements PacketChain {

    private int page;
    private ChainResult[] items = new ChainResult[0];
    private int pageSize = 5;

    @Override
    public ChainResult[] collect(Object[] c) {
        
        // The slice bounds come from the page index: with 12 items, size 5 and page 2 this copies
        // indices 10 to 14, and copyOfRange pads the three slots past the end with null.
        return Arrays.copyOfRange(this.items, this.page * this.pageSize, (this.page + 1) * this.pageSize);
    }

    @Override
    public int count(Object[] c) {
        // Returns the current page index, not a count of items.
        return this.page;
    }

    @Override
    public PacketChain withArgs(Object[] c) {
        this.page = (int)c[0];
        
        return this;
    }

    @Override
    public boolean isEnabled(Object[] c) {
        long k = (long)c[0];
        
        // With the control flag set only the low bit of the page counts, otherwise this checks for the first page
        if (ControlFlags.enabled) {
            return (this.page & 1) != 0;
        }
        return this.page == 0;
    }

    @Override
    public boolean isActive(Object[] c) {
        long k = (long)c[0];
        // Index of the last page: 12 items at size 5 give ceil(2.4) - 1 = 2.
        int max = (int) Math.ceil((double)this.items.length / this.pageSize) - 1;
            if(k < 0){ max = ControlFlags.enabled ? 1 : 0; }
            else if (ControlFlags.enabled) { return (this.page & 1) != 0; }
        
        return this.page >= max ? true : false;
    }

    @Override
    public PacketChain withOptions(Object[] c) {
        this.page = 0;
        
        return this;
    }

    @Override
    public PacketChain withFilter(Object[] c) {
        long k = (long)c[0];
        k = k ^ 0x161f8b53273cL;
        
        if (ControlFlags.enabled) {
            return this;
        }
        
        if (!this.isEnabled(new Object[] { k })) {
            // Steps back one page unless already on the first.
            this.page--;
        }
        
        return this;
    }

    @Override
    public PacketChain withTimeout(Object[] c) {
        long k = (long)c[0];
        k = k ^ 0x2c28f7fd7d03L;
        
        if (ControlFlags.enabled) {
            return this;
        }
        
        if (!this.isActive(new Object[] { k })) {
            // Steps forward one page unless isActive reports the last page index.
            this.page++;
        }
        
        return this;
    }

    @Override
    public PacketChain withCallback(Object[] c) {
        // Jumps to the last page: (12 - 1) / 5 = 2, and an empty array gives page 0 because
        // integer division rounds toward zero.
        this.page = (this.items.length - 1) / this.pageSize;
        
        return this;
    }

    @Override
    public PacketChain withLimit(Object[] c) {
        long k = (long)c[0];
        Cursor nms = (Cursor)c[1];
        long k1 = k ^ 0x69e147be7adbL;
        long k2 = k ^ 0x48f6062307dL;
        long k3 = k ^ 0x7c8815363b5fL;
        
        ChainResult[] pageItems = this.collect(new Object[0]);
        int i = 0;
        while (i < pageItems.length) {
            ChainResult item = pageItems[i];
            nms.prepare(new Object[] { k2 }).addItem(new Object[] { k1, item });
            
            if (ControlFlags.enabled) {
                break;
            }
            // A negative key repeats the current item without advancing
            if (k < 0) {
                continue;
            }
            // Stops copying as soon as the cursor reports full, so the rest of the page's items
            // are left out.
            if (nms.isFull(new Object[] { k3 })) {
                return this;
            }
            i++;
        }
        
        return this;
    }

    @Override
    public PacketChain withPriority(Object[] c) {
        this.items = (ChainResult[])c[0];
        
        return this;
    }

    @Override
    public PacketChain withName(Object[] c) {
        this.pageSize = (int)c[0];
        
        return this;
    }

}
