/*
 * Stand-in for the planning framework's shared cache level: one hash (typeKey) in a region of the
 * cache service, fields and values serialized with the given serializers, the hash's expiry renewed
 * on every put.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache;

import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.business.framework.mlcache.SecondaryStorage;
import kd.mpscmm.msplan.business.framework.mlcache.Serializer;
import kd.mpscmm.msplan.mservice.framework.factory.CacheServiceFactory;

public class DistributeCacheStorage<K, V> implements SecondaryStorage<K, V> {

    private final Serializer<K> keySerializer;
    private final Serializer<V> valueSerializer;
    private final String region;
    private final String typeKey;
    private final int timeoutSeconds;

    public DistributeCacheStorage(Serializer<K> keySerializer, Serializer<V> valueSerializer, String region,
            String typeKey, int timeoutSeconds) {
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.region = region;
        this.typeKey = typeKey;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public V get(K key) {
        try (CacheService cache = CacheServiceFactory.getCacheService(region)) {
            byte[] bs = cache.hget(typeKey, keySerializer.serialize(key));
            return bs == null ? null : valueSerializer.deserialize(bs);
        }
    }

    @Override
    public void put(K key, V value) {
        try (CacheService cache = CacheServiceFactory.getCacheService(region)) {
            cache.hset(typeKey, keySerializer.serialize(key), valueSerializer.serialize(value));
            cache.expire(typeKey, timeoutSeconds);
        }
    }

    @Override
    public void clear() {
        try (CacheService cache = CacheServiceFactory.getCacheService(region)) {
            cache.remove(typeKey);
        }
    }
}
