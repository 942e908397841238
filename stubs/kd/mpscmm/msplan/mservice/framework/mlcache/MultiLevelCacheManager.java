/*
 * Stand-in for the planning framework's multi-level cache: reads the memory level first, then the
 * shared level (and keeps what it found there in memory); writes and clears go to both levels.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache;

import kd.mpscmm.msplan.business.framework.mlcache.MultiLevelCache;
import kd.mpscmm.msplan.business.framework.mlcache.SecondaryStorage;

public class MultiLevelCacheManager<K, V> implements MultiLevelCache<K, V> {

    private final MemoryCache<K, V> memory;
    private final SecondaryStorage<K, V> secondary;

    public MultiLevelCacheManager(MemoryCache<K, V> memory, SecondaryStorage<K, V> secondary) {
        this.memory = memory;
        this.secondary = secondary;
    }

    @Override
    public V get(K key) {
        V value = memory.get(key);
        if (value == null) {
            value = secondary.get(key);
            if (value != null) {
                memory.put(key, value);
            }
        }
        return value;
    }

    @Override
    public void put(K key, V value) {
        memory.put(key, value);
        secondary.put(key, value);
    }

    @Override
    public void clear() {
        memory.clear();
        secondary.clear();
    }
}
