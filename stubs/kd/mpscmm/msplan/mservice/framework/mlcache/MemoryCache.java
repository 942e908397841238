/*
 * Stand-in for the planning framework's in-memory cache level: least recently used entries are
 * dropped once there are more than maxEntries, or once the estimated size (two bytes per character
 * of the keys' and values' text) passes maxBytes.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache<K, V> {

    private final int maxEntries;
    private final long maxBytes;
    private final LinkedHashMap<K, V> entries = new LinkedHashMap<>(16, 0.75f, true);
    private long bytes;

    public MemoryCache(int maxEntries, long maxBytes) {
        this.maxEntries = maxEntries;
        this.maxBytes = maxBytes;
    }

    public synchronized V get(K key) {
        return entries.get(key);
    }

    public synchronized void put(K key, V value) {
        V old = entries.put(key, value);
        if (old != null) {
            bytes -= size(key, old);
        }
        bytes += size(key, value);
        Iterator<Map.Entry<K, V>> it = entries.entrySet().iterator();
        while ((entries.size() > maxEntries || bytes > maxBytes) && it.hasNext()) {
            Map.Entry<K, V> eldest = it.next();
            bytes -= size(eldest.getKey(), eldest.getValue());
            it.remove();
        }
    }

    public synchronized void clear() {
        entries.clear();
        bytes = 0;
    }

    private static long size(Object key, Object value) {
        return 2L * (String.valueOf(key).length() + String.valueOf(value).length());
    }
}
