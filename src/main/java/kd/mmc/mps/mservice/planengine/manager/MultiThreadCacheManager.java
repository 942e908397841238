/*
 * Gives each thread its own map of cached values keyed by MultiThreadCacheKey, so work in parallel
 * threads neither sees nor overwrites another thread's data. The map is created lazily on the
 * first write.
 */
package kd.mmc.mps.mservice.planengine.manager;

import java.util.HashMap;
import java.util.Map;

import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;

/**
 * 线程级缓存数据的管理类
 *
 */
public class MultiThreadCacheManager {
    private static final ThreadLocal<Map<MultiThreadCacheKey, Object>> THREAD_CACHE = new ThreadLocal<>();

    /**
     * 设置当前线程的缓存数据
     * @param key 缓存键
     * @param cacheData 缓存数据
     */
    public static synchronized void setCacheData(MultiThreadCacheKey key, Object cacheData) {
        Map<MultiThreadCacheKey, Object> cache =  initCache();
        cache.put(key, cacheData);
    }

    private static Map<MultiThreadCacheKey, Object> initCache() {
        Map<MultiThreadCacheKey, Object> cache = THREAD_CACHE.get();
        if (cache == null) {
            cache = new HashMap<>();
            THREAD_CACHE.set(cache);
        }

        return cache;
    }

    /**
     * 获取缓存数据
     * @param key 缓存键
     * @param <T> 数据类型
     */
    public static <T> T getCacheData(MultiThreadCacheKey key) {
        // Returns null when this thread has never written. The cast to T is unchecked, so a wrong
        // type surfaces as ClassCastException where the caller uses the value.
        Map<MultiThreadCacheKey, Object> cache = THREAD_CACHE.get();
        if (cache != null) {
            return (T) cache.get(key);
        }

        return null;
    }
}
