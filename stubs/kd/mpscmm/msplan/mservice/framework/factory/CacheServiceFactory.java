/*
 * Stand-in for the planning framework's cache service factory: each region is an in-process map
 * shared by every handle of that region. Plain values and counters are kept as bytes (a counter as
 * its decimal text), hashes as maps keyed by the UTF-8 text of the field; entries expire after the
 * timeout of their last put or expire call.
 */
package kd.mpscmm.msplan.mservice.framework.factory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mpscmm.msplan.business.framework.cache.CacheService;

public class CacheServiceFactory {

    private static final Map<String, Region> REGIONS = new ConcurrentHashMap<>();

    private CacheServiceFactory() {
    }

    public static CacheService getCacheService(String region) {
        return REGIONS.computeIfAbsent(region, r -> new Region());
    }

    /** One stored key: bytes or a hash, and the time it expires (0 = never). */
    private static final class Entry {
        byte[] value;
        Map<String, byte[]> hash;
        long expireAt;
    }

    private static final class Region implements CacheService {
        private final Map<String, Entry> entries = new HashMap<>();

        private Entry live(String key) {
            Entry e = entries.get(key);
            if (e != null && e.expireAt > 0 && e.expireAt <= System.currentTimeMillis()) {
                entries.remove(key);
                return null;
            }
            return e;
        }

        private Entry hash(String key) {
            Entry e = live(key);
            if (e == null) {
                e = new Entry();
                entries.put(key, e);
            }
            if (e.hash == null) {
                e.hash = new LinkedHashMap<>();
                e.value = null;
            }
            return e;
        }

        private static String field(byte[] field) {
            return new String(field, StandardCharsets.UTF_8);
        }

        private static long expiry(int timeoutSeconds) {
            return timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
        }

        @Override
        public synchronized byte[] getByteValue(String key) {
            Entry e = live(key);
            return e == null ? null : e.value;
        }

        @Override
        public synchronized String get(String key) {
            byte[] bs = getByteValue(key);
            return bs == null ? null : new String(bs, StandardCharsets.UTF_8);
        }

        @Override
        public synchronized void put(String key, byte[] value, int timeoutSeconds) {
            Entry e = new Entry();
            e.value = value;
            e.expireAt = expiry(timeoutSeconds);
            entries.put(key, e);
        }

        @Override
        public synchronized long incrBy(String key, long increment) {
            Entry e = live(key);
            if (e == null) {
                e = new Entry();
                entries.put(key, e);
            }
            if (e.hash != null) {
                throw new IllegalStateException("Key " + key + " holds a hash, not a counter.");
            }
            long value = e.value == null ? 0L : Long.parseLong(new String(e.value, StandardCharsets.UTF_8));
            value += increment;
            e.value = Long.toString(value).getBytes(StandardCharsets.UTF_8);
            return value;
        }

        @Override
        public synchronized void expire(String key, int timeoutSeconds) {
            Entry e = live(key);
            if (e != null) {
                e.expireAt = expiry(timeoutSeconds);
            }
        }

        @Override
        public synchronized void remove(String key) {
            entries.remove(key);
        }

        @Override
        public synchronized void remove(String key, String[] fields) {
            Entry e = live(key);
            if (e != null && e.hash != null) {
                for (String f : fields) {
                    e.hash.remove(f);
                }
            }
        }

        @Override
        public synchronized void hset(String key, byte[] field, byte[] value) {
            hash(key).hash.put(field(field), value);
        }

        @Override
        public synchronized void hmset(String key, Map<byte[], byte[]> values) {
            Map<String, byte[]> h = hash(key).hash;
            for (Map.Entry<byte[], byte[]> v : values.entrySet()) {
                h.put(field(v.getKey()), v.getValue());
            }
        }

        @Override
        public synchronized byte[] hget(String key, byte[] field) {
            Entry e = live(key);
            return e == null || e.hash == null ? null : e.hash.get(field(field));
        }

        @Override
        public synchronized List<byte[]> hmget(String key, byte[]... fields) {
            List<byte[]> ret = new ArrayList<>(fields.length);
            for (byte[] f : fields) {
                ret.add(hget(key, f));
            }
            return ret;
        }

        @Override
        public synchronized Map<byte[], byte[]> hgetAll(String key) {
            Map<byte[], byte[]> ret = new LinkedHashMap<>();
            Entry e = live(key);
            if (e != null && e.hash != null) {
                for (Map.Entry<String, byte[]> v : e.hash.entrySet()) {
                    ret.put(v.getKey().getBytes(StandardCharsets.UTF_8), v.getValue());
                }
            }
            return ret;
        }

        @Override
        public void close() {
            // The region's data is shared; a handle holds nothing of its own.
        }
    }
}
