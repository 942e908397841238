/*
 * A map of bounded size that drops the least recently used entry when a put goes past the
 * capacity. Reading an entry with get counts as a use. Null values are kept like any other value,
 * so a cached miss is remembered. get, containsKey, put and clear hold the map's lock, so one
 * cache can be shared by the matching threads.
 */
package kd.mmc.mps.mservice.planengine.model.map;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int capacity;

    public LRUCache(int capacity) {
        this(capacity, true);
    }

    /**
     * With accessOrder false, the eldest entry is the one put first and reads keep the order.
     */
    protected LRUCache(int capacity, boolean accessOrder) {
        super(16, 0.75f, accessOrder);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        return super.containsKey(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }
}
