/*
 * Stand-in for the platform's shared cache: an in-process map per region. Other applications fill
 * it; none of their stand-ins here does, so a read finds nothing.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    /** The value, or null when absent. */
    public Object get(String key) {
        return entries.get(key);
    }

    public void remove(String[] keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }
}
