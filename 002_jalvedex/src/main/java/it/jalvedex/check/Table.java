// The map that EntryMap is the entry set of (gson's LinkedHashTreeMap, whose members are package-private there): only
// what EntryMap and NodeIterator call, over the ring of TreeEntry nodes.
package it.jalvedex.check;

import java.util.Map;
import java.util.Objects;

class Table<K, V> {
    final TreeEntry<K, V> header = new TreeEntry<>();
    int size;

    TreeEntry<K, V> findByEntry(Map.Entry<?, ?> entry) {
        for (TreeEntry<K, V> node = header.next; node != header; node = node.next) {
            if (Objects.equals(node.key, entry.getKey())) {
                return Objects.equals(node.value, entry.getValue()) ? node : null;
            }
        }
        return null;
    }

    void removeInternal(TreeEntry<K, V> node, boolean unlink) {
        if (unlink) {
            node.prev.next = node.next;
            node.next.prev = node.prev;
            node.next = node.prev = null;
        }
        size--;
    }

    void clear() {
        header.next = header.prev = header;
        size = 0;
    }
}
