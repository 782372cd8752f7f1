/*
 * Keeps Item objects in a CacheMap, keyed by each item's index, and refuses a null item or a
 * second item with an index already present.
 */
package nl.cyrofen.gem2beat;

import nl.cyrofen.util.CacheMap;

class ItemCache extends Cache {

    // Constants
    static final int LRU_MAX_CAPACITY = 10000;
    /**
     * The map is built with room for one entry more than the maximum, so the 10000 limit is
     * reached before the initial capacity is exceeded.
     */
    static final int LRU_INIT_CAPACITY = LRU_MAX_CAPACITY + 1;
    
    public ItemCache() {
        content = new CacheMap(LRU_INIT_CAPACITY, LRU_MAX_CAPACITY, 1.0f);
    }
    
    public Item get(Integer id) {
        return (Item) content.get(id);
    }
    
    public void put(Item i) {
        if (i == null) {
            throw new IllegalArgumentException("empty key in cache for item");
        }
        // Duplicates are rejected, not replaced, so an index can be loaded once only.
        if (content.containsKey(i.getItemIx())) {
            throw new IllegalArgumentException("attempt to duplicate key in cache for item");
        }
        content.put(i.getItemIx(), i);
    }
    
    public void statistics() {
        System.out.println("Items: " + Integer.toString(content.size()));
    }
    
}
