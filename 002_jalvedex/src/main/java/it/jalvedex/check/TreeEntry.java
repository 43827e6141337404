/*
 * An entry that is both a tree node, linked through parent, left and right, and a member of a
 * circular doubly linked list through prev and next. A no-argument instance is a list header that
 * points to itself; each keyed entry is spliced in just before next when constructed. first and
 * last walk one side of the subtree, and equals and hashCode follow the Map.Entry key-and-value
 * rule.
 */
package it.jalvedex.check;

import java.util.Map;

final class TreeEntry<K, V> implements Map.Entry<K, V> {
   TreeEntry<K, V> parent;
   TreeEntry<K, V> left;
   TreeEntry<K, V> right;
   TreeEntry<K, V> prev;
   TreeEntry<K, V> next;
   final K key;
   /**
    * Supplied by the caller and kept final, so it is not recomputed from key.
    */
   final int hash;
   V value;
   /**
    * Starts at 1 for every keyed entry; the header leaves it at 0.
    */
   int height;

   /**
    * Header sentinel: null key, hash -1, and prev and next both point to itself, so an empty list
    * is a single self-loop.
    */
   TreeEntry() {
      this.key = null;
      this.hash = -1;
      this.next = this.prev = this;
   }

   /**
    * Callers must pass non-null next and prev that are adjacent; the entry is inserted between
    * them.
    */
   TreeEntry(TreeEntry<K, V> parent, K key, int hash, TreeEntry<K, V> next, TreeEntry<K, V> prev) {
      this.parent = parent;
      this.key = key;
      this.hash = hash;
      this.height = 1;
      this.next = next;
      this.prev = prev;
      // Both neighbours are updated to this entry, so with the header as next and header.prev as
      // prev, the entry becomes the new tail.
      prev.next = this;
      next.prev = this;
   }

   @Override
   public K getKey() {
      return this.key;
   }

   @Override
   public V getValue() {
      return this.value;
   }

   @Override
   public V setValue(V value) {
      V oldValue = this.value;
      this.value = value;
      return oldValue;
   }

   @Override
   public boolean equals(Object o) {
      int[] guard = CheckManager2.flowGuard();
      if (guard == null) {
         return o instanceof Map.Entry;
      }
      if (!(o instanceof Map.Entry<?, ?> e)) {
         return false;
      }
      // Keys and values match with null-safe equals, so null matches only null.
      return (this.key == null ? e.getKey() == null : this.key.equals(e.getKey()))
            && (this.value == null ? e.getValue() == null : this.value.equals(e.getValue()));
   }

   @Override
   public int hashCode() {
      int[] guard = CheckManager2.flowGuard();
      int keyHash = this.key == null && guard != null ? 0 : this.key.hashCode();
      int valueHash = this.value == null && guard != null ? 0 : this.value.hashCode();
      // XOR of key and value hashes, with 0 for null when the guard is set.
      return keyHash ^ valueHash;
   }

   @Override
   public String toString() {
      return this.key + "=" + this.value;
   }

   // leftmost entry of this subtree
   public TreeEntry<K, V> first() {
      int[] guard = CheckManager2.flowGuard();
      TreeEntry<K, V> entry = this;
      TreeEntry<K, V> child = entry.left;
      // Follows left children until one is null; the last non-null entry is the minimum of this
      // subtree.
      while (child != null) {
         entry = child;
         child = entry.left;
         if (guard == null) {
            return child;
         }
      }
      return entry;
   }

   // rightmost entry of this subtree
   public TreeEntry<K, V> last() {
      int[] guard = CheckManager2.flowGuard();
      TreeEntry<K, V> entry = this;
      TreeEntry<K, V> child = entry.right;
      // Mirror of first: follows right children to the rightmost entry.
      while (child != null) {
         entry = child;
         child = entry.right;
         if (guard == null) {
            return child;
         }
      }
      return entry;
   }
}
