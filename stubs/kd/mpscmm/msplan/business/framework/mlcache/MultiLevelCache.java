/*
 * Stand-in for the planning framework's multi-level cache: a key/value cache that reads a fast
 * first level before a shared second level.
 */
package kd.mpscmm.msplan.business.framework.mlcache;

public interface MultiLevelCache<K, V> {

    V get(K key);

    void put(K key, V value);

    void clear();
}
