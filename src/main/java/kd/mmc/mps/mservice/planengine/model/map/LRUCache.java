/*
 * A map of bounded size that drops the least recently used entry when a put goes past the
 * capacity. Reading an entry with get counts as a use. Null values are kept like any other value,
 * so a cached miss is remembered. All operations hold the map's lock, so one cache can be shared
 * by the matching threads; the views (keySet, values, entrySet) are snapshots.
 */
package kd.mmc.mps.mservice.planengine.model.map;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class LRUCache<K, V> extends AbstractMap<K, V> {

    private final int capacity;

    /**
     * Access order (unless a subclass asks otherwise): the eldest entry is the one used longest ago.
     */
    private final LinkedHashMap<K, V> map;

    public LRUCache(int capacity) {
        this(capacity, true);
    }

    /**
     * With accessOrder false, the eldest entry is the one put first and reads keep the order.
     */
    protected LRUCache(int capacity, boolean accessOrder) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive: " + capacity);
        }
        this.capacity = capacity;
        this.map = new LinkedHashMap<K, V>(16, 0.75f, accessOrder) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > LRUCache.this.capacity;
            }
        };
    }

    @Override
    public synchronized V get(Object key) {
        return map.get(key);
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public synchronized V remove(Object key) {
        return map.remove(key);
    }

    @Override
    public synchronized void clear() {
        map.clear();
    }

    @Override
    public synchronized int size() {
        return map.size();
    }

    @Override
    public synchronized Set<Map.Entry<K, V>> entrySet() {
        // 快照，遍历时不受并发修改影响
        Set<Map.Entry<K, V>> entries = new LinkedHashSet<>(map.size());
        for (Map.Entry<K, V> e : map.entrySet()) {
            entries.add(new SimpleImmutableEntry<>(e.getKey(), e.getValue()));
        }
        return entries;
    }
}
