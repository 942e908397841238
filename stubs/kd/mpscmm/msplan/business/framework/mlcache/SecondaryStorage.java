/*
 * Stand-in for the planning framework's second cache level: the shared store behind a multi-level
 * cache.
 */
package kd.mpscmm.msplan.business.framework.mlcache;

public interface SecondaryStorage<K, V> {

    V get(K key);

    void put(K key, V value);

    void clear();
}
