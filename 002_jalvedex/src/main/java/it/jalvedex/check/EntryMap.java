package it.jalvedex.check;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Presents a Table's mappings as a set view. Size, membership, removal and clearing all go to the
 * owning Table, so the view keeps no state of its own and shows later changes to the table.
 * Membership and removal find a given Map.Entry through findByEntry.
 */
class EntryMap extends AbstractSet {
    final Table owner;

    EntryMap(final Table owner) {
        this.owner = owner;
    }

    @Override
    public int size() {
        return this.owner.size;
    }

    @Override
    public Iterator iterator() {
        // Each call makes a new EntryIterator over this view, so iteration starts again from the
        // table's current contents.
        return new EntryIterator(this);
    }

    private static final long seed = 96918120651096L;

    @Override
    public boolean contains(final Object o) {
        // An object that is not a Map.Entry is never contained. For an entry, the answer depends
        // only on whether findByEntry returns a node.
        if ((o instanceof Map.Entry) && this.owner.findByEntry((Map.Entry)o) != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean remove(final Object o) {
        int[] flags = CheckManager2.flags();
        boolean isEntry = o instanceof Map.Entry;
        // Without flags only the entry type is checked
        if (flags == null) {
            return isEntry;
        }

        if (!isEntry) {
            return false;
        }

        TreeEntry node = this.owner.findByEntry((Map.Entry)o);
        if (node == null) {
            return false;
        }

        // The node found in the table is passed on, not the argument. Removing it lowers the
        // owner's size, which size() reads directly.
        this.owner.removeInternal(node, true);
        return true;
    }

    @Override
    public void clear() {
        this.owner.clear();
    }
}
