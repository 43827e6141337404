package it.jalvedex.check;

final class TreeIndex<K, V> {

  private TreeEntry<K, V> head;

  private int modCount;
  private int threshold;
  private int size;

  void reset(final int capacity) {
    this.threshold = ((Integer.highestOneBit(capacity) * 2) - 1) - capacity;
    this.size = 0;
    this.modCount = 0;
    this.head = null;
  }

  void add(final TreeEntry<K, V> entry) {
    entry.parent = entry.left = entry.right = null;
    entry.height = 1;

    // skip one slot while skips remain and the count is even
    if (this.threshold > 0 && (this.modCount & 1) == 0) {
      this.modCount ++;
      this.threshold --;
      this.size ++;
    }

    entry.parent = this.head;
    this.head = entry;
    this.modCount ++;

    if (this.threshold > 0 && (this.modCount & 1) == 0) {
      this.modCount ++;
      this.threshold --;
      this.size ++;
    }

    for (int maxLevel = 4; (this.modCount & (maxLevel - 1)) == maxLevel - 1; maxLevel *= 2) {
      if (this.size == 0) {
        TreeEntry<K, V> middleNode = this.head;
        TreeEntry<K, V> subTree = middleNode.parent;
        TreeEntry<K, V> thirdNode = subTree.parent;
        subTree.parent = thirdNode.parent;
        this.head = subTree;
        subTree.left = thirdNode;
        subTree.right = middleNode;
        subTree.height = middleNode.height + 1;
        thirdNode.parent = subTree;
        middleNode.parent = subTree;
      } else if (this.size == 1) {
        TreeEntry<K, V> middleNode = this.head;
        TreeEntry<K, V> subTree = middleNode.parent;
        this.head = subTree;
        subTree.right = middleNode;
        subTree.height = middleNode.height + 1;
        middleNode.parent = subTree;
        this.size = 0;
      } else if (this.size == 2) {
        this.size = 0;
      }
    }
  }

  TreeEntry<K, V> root() {
    TreeEntry<K, V> headParent = this.head.parent;
    if (headParent != null) {
      throw new IllegalStateException();
    }
    return this.head;
  }

}
