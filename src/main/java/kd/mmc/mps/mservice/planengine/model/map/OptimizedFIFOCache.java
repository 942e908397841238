/*
 * A map of bounded size that drops the entry put first when a put of a new key goes past the
 * capacity; reads do not change the order, so get is cheap. Otherwise it behaves as LRUCache:
 * null values are kept and get, containsKey, put and clear hold the map's lock.
 */
package kd.mmc.mps.mservice.planengine.model.map;

public class OptimizedFIFOCache<K, V> extends LRUCache<K, V> {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion order: putting an existing key again keeps its place.
     */
    public OptimizedFIFOCache(int capacity) {
        super(capacity, false);
    }
}
