// Base of EntryIterator (gson's LinkedTreeMap iterator, package-private there): walks the map's ring of nodes in order.
package it.jalvedex.check;

import java.util.Iterator;
import java.util.NoSuchElementException;

abstract class NodeIterator<T> implements Iterator<T> {
    private final Table<?, ?> owner;
    private TreeEntry<?, ?> next;

    NodeIterator(Table<?, ?> owner) {
        this.owner = owner;
        this.next = owner.header.next;
    }

    @Override
    public final boolean hasNext() {
        return next != owner.header;
    }

    final TreeEntry<?, ?> nextNode() {
        TreeEntry<?, ?> node = next;
        if (node == owner.header) {
            throw new NoSuchElementException();
        }
        next = node.next;
        return node;
    }
}
