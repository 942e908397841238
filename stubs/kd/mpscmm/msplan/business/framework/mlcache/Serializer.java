/*
 * Stand-in for the planning framework's cache serializer: turns keys or values into bytes for the
 * shared cache level and back.
 */
package kd.mpscmm.msplan.business.framework.mlcache;

public interface Serializer<T> {

    byte[] serialize(T value);

    T deserialize(byte[] bytes);
}
