/*
 * Stand-in for the planning framework's cache service of one region: a Redis-like store of byte
 * values, counters and hashes with expiry. Closing releases the handle only; the data stays.
 */
package kd.mpscmm.msplan.business.framework.cache;

import java.util.List;
import java.util.Map;

public interface CacheService extends AutoCloseable {

    byte[] getByteValue(String key);

    /** The value as text (a counter's number), or null. */
    String get(String key);

    void put(String key, byte[] value, int timeoutSeconds);

    /** Adds to the counter at key (a missing key counts 0) and returns the new value. */
    long incrBy(String key, long increment);

    void expire(String key, int timeoutSeconds);

    void remove(String key);

    /** Removes these fields of the hash at key. */
    void remove(String key, String[] fields);

    void hset(String key, byte[] field, byte[] value);

    void hmset(String key, Map<byte[], byte[]> values);

    byte[] hget(String key, byte[] field);

    /** The values of these fields, in their order (null for a missing field). */
    List<byte[]> hmget(String key, byte[]... fields);

    /** All fields of the hash at key; empty, never null, when there is none. */
    Map<byte[], byte[]> hgetAll(String key);

    @Override
    void close();
}
