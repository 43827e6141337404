/*
 * Adapts NodeIterator to an EntryMap: traversal starts from the map's owner, and next returns each
 * nextNode result as a Map.Entry.
 */
package it.jalvedex.check;

import java.util.Map;

class EntryIterator extends NodeIterator
{
    final EntryMap entryMap;
    
    EntryIterator(final EntryMap $entryMap) {
        super($entryMap.owner);
        this.entryMap = $entryMap;
    }
    
    @Override
    public Map.Entry next() {
        return this.nextNode();
    }
}
