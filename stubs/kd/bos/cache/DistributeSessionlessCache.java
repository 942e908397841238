/*
 * Stand-in for the platform's shared cache: an in-process map whose entries expire. put is for
 * the stand-ins of other applications that fill the cache the code reads.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private static final class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    /** Stores the value for timeoutSeconds (0 or less: no expiry). */
    public void put(String key, Object value, int timeoutSeconds) {
        long expiresAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        entries.put(key, new Entry(value, expiresAt));
    }

    /** The value, or null when absent or expired. */
    public Object get(String key) {
        Entry e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (e.expiresAt <= System.currentTimeMillis()) {
            entries.remove(key, e);
            return null;
        }
        return e.value;
    }

    public void remove(String[] keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }
}
